/*
 * Shows a filter screen for the debt lists: it adds a person spinner and a debt-status spinner to
 * the account and date controls that the superclass provides, then returns the chosen criteria to
 * the caller as result extras. The intent data path picks creditors or debtors, and that choice
 * sets both the category query and the checkbox label. Each spinner is enabled only while its
 * checkbox is ticked. Starting values come from the saved-instance bundle after rotation,
 * otherwise from the intent extras, so a previous filter reappears. The button checks the dates,
 * packs only the ticked criteria plus isCreditors into a Bundle and finishes with RESULT_OK.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditorsFilter extends AccountFilter {
	public CheckBox mUseFio;
	public CheckBox mUseStatus;
	private Spinner mFio;
	private Spinner mStatus;
	/**
	 * SimpleCursorAdapter needs the "_id" column, and getSelectedItemId returns it as the spinner
	 * item id that is saved under "fio".
	 */
	private static final String[] PROJECTION_CATEGORY = new String[] {
		"_id",
		"Category"
	};
	/**
	 * Defaults to true, so with no intent data the screen filters creditors.
	 */
	Boolean isCreditors = true;
	
	@Override
	protected void onDestroy() {
		// Release the cursor held by the spinner adapter
		if (mFio != null) {
			SimpleCursorAdapter old = (SimpleCursorAdapter) mFio.getAdapter();
			if (old != null) {
				// changeCursor(null) closes the adapter's current cursor, so the category query is
				// released before the activity is destroyed.
				old.changeCursor(null);
			}
		}
		super.onDestroy();
	}

	/**
	 * Replaces the person spinner's adapter with a fresh query of creditor or debtor categories,
	 * closing any earlier cursor first. It must run after mFio is looked up in onCreate2, because
	 * the final setAdapter call has no null check.
	 */
	private void fillFio() {
		if (mFio != null) {
			SimpleCursorAdapter old = (SimpleCursorAdapter) mFio.getAdapter();
			if (old != null) {
				old.changeCursor(null);
			}
		}
		Cursor c = getContentResolver().query(isCreditors?HomeBuh.Category.CREDITORS_URI:HomeBuh.Category.DEBTORS_URI, PROJECTION_CATEGORY, null, null, null);
		SimpleCursorAdapter account = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c,
				new String[] {"Category"}, new int[] {android.R.id.text1});
		account.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFio.setAdapter(account);
	}
	
	
	/**
	 * Loads the status spinner with a fixed two-entry list. The filter stores the selected
	 * position (0 for the bad-status text, 1 for the ok text), so changing the entry order would
	 * change the meaning of saved filters.
	 */
	private void fillStatus() {
		List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("DebtStatus", getText(R.string.creditors_filter_status_bad));
		data.put("_id", 0L);
		events.add(data);
		data = new HashMap<String, Object>();
		data.put("DebtStatus", getText(R.string.creditors_filter_status_ok));
		data.put("_id", 1L);
		events.add(data);
		SimpleAdapter events_adapter = new SimpleAdapter(this, events, 
				android.R.layout.simple_spinner_item,
				new String[] { "DebtStatus" }, new int[] {android.R.id.text1});
		events_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The binder writes the value's string form to the TextView, which works for the
		// CharSequence that getText returns.
		events_adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				((TextView) view).setText(textRepresentation);
				return true;
			}
		});
		mStatus.setAdapter(events_adapter);

	}
	
	@Override
	public void onCreate2(Bundle savedInstanceState) {
		// To prevent super from setting wrong content view
		skipSetContentView = true;
		setContentView(R.layout.creditors_filter);
		super.onCreate2(savedInstanceState);

		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			// The first path segment decides the mode: only "Creditors" keeps isCreditors true,
			// and any other segment switches to debtors.
			isCreditors = uri.getPathSegments().get(0).equals("Creditors");
		}

		// Create the spinner
		mFio = (Spinner) findViewById(R.id.fio);
		// Both spinners start disabled; the checkbox listeners or the restore step below enable
		// them.
		mFio.setEnabled(false);
		mUseFio = (CheckBox) findViewById(R.id.use_fio);
		mUseFio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mFio.setEnabled(isChecked);
			}
		});
		if (!isCreditors) mUseFio.setText(R.string.creditors_filter_dbt);

		mStatus = (Spinner) findViewById(R.id.status);
		mStatus.setEnabled(false);
		mUseStatus = (CheckBox) findViewById(R.id.use_status);
		mUseStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mStatus.setEnabled(isChecked);
			}
		});

		// Both adapters have to be in place before the restore step, because setSpinnerId and
		// setSelection pick from their items.
		fillFio();
		fillStatus();
		
		if (savedInstanceState == null) {
			// Restore from the intent extras
			savedInstanceState = intent.getExtras();
		}
		// else we are restoring from screen rotation
		
		if (savedInstanceState != null) {
			// A "fio" key ticks the checkbox and selects the row by category id; if the key is
			// missing, the box is unticked. Status is restored by position, the same way it is
			// saved.
			if (savedInstanceState.containsKey("fio")) {
				mUseFio.setChecked(true);
				setSpinnerId(mFio, savedInstanceState.getLong("fio"));
			}
			else {
				mUseFio.setChecked(false);
			}
			if (savedInstanceState.containsKey("status")) {
				mUseStatus.setChecked(true);
				mStatus.setSelection(savedInstanceState.getInt("status"));
			}
			else {
				mUseStatus.setChecked(false);
			}
		}

		Button b = (Button) findViewById(R.id.button1);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Zero means the date was not used; a date that converts to zero is also left out
				// of the result below.
				long d1 = 0, d2 = 0;
				try {
					if (mUseDateFrom.isChecked()) d1 = Constants.str2unix(CreditorsFilter.this, mDateFrom.getText().toString());
					if (mUseDateTo.isChecked()) d2 = Constants.str2unix(CreditorsFilter.this, mDateTo.getText().toString());
				} catch (Exception e) {
					// A failure converting either date keeps the activity open with an error
					// dialog, and no result is set.
					AlertDialog dialog = new AlertDialog.Builder(CreditorsFilter.this)
							.setMessage(R.string.misc_error)
							.setNeutralButton(R.string.ok, null)
							.show();
					dialog.setOwnerActivity(CreditorsFilter.this);
					return;
				}

				Bundle b = new Bundle();
				if (mUseAccount.isChecked()) {
					b.putLong("account", mAccount.getSelectedItemId());
				}
				if (mUseDateFrom.isChecked() && d1 != 0) {
					b.putString("mydatefrom", mDateFrom.getText().toString());
				}
				if (mUseDateTo.isChecked() && d2 != 0) {
					b.putString("mydateto", mDateTo.getText().toString());
				}
				if (mUseFio.isChecked()) {
					b.putLong("fio", mFio.getSelectedItemId());
				}
				if (mUseStatus.isChecked()) {
					b.putInt("status", mStatus.getSelectedItemPosition());
				}
				// isCreditors is always sent, so the caller knows which list the filter belongs
				// to.
				b.putBoolean("isCreditors", isCreditors);
				setResult(RESULT_OK, new Intent().putExtras(b));
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// mUseFio is null if state is saved before onCreate2 has built the views; mUseStatus is
		// set later in that same method, so this one check covers both.
		if (mUseFio != null) {
			if (mUseFio.isChecked()) {
				outState.putLong("fio", mFio.getSelectedItemId());
			}
			if (mUseStatus.isChecked()) {
				outState.putInt("status", mStatus.getSelectedItemPosition());
			}
		}
		super.onSaveInstanceState(outState);
	}
}

/*
 * Builds the options screen for the by-date report, adding a grouping spinner with three choices
 * to the filter fields inherited from ExpIncRepFilter. On creation it installs its own layout,
 * fills the spinner, and preselects the grouping from saved state or, on first launch, from the
 * caller's intent extras. The apply button checks the inputs, packs every filter value into a
 * Bundle and returns it as the activity result. The grouping is saved and restored under the
 * "groupbydate" key.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BydateRepFilter extends ExpIncRepFilter
{
	public Spinner mGroup;

	@Override
	public void onCreate2(Bundle savedInstanceState)
	{
		// Installs this screen's layout before the superclass runs, and sets the shared flag so
		// the layout is applied only once.
		if (!skipSetContentView)
		{
			skipSetContentView = true;
			setContentView(R.layout.bydate_rep_filter);
		}
		super.onCreate2(savedInstanceState);
		setTitle(R.string.rep_bydate);
		Intent myIntent = getIntent();

		mGroup = (Spinner) findViewById(R.id.groupby);
		if (mGroup != null)
		{
			// Each "_id" value equals its list position, and SimpleAdapter reports the position as
			// the item id, so the stored grouping matches the spinner entry.
			ArrayList<HashMap<String, Object>> lcg = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> im0 = new HashMap<String, Object>();
			im0.put("spinner", getText(R.string.rep_group0));
			im0.put("_id", 0L);
			lcg.add(im0);
			HashMap<String, Object> im1 = new HashMap<String, Object>();
			im1.put("spinner", getText(R.string.rep_group1));
			im1.put("_id", 1L);
			lcg.add(im1);
			HashMap<String, Object> im2 = new HashMap<String, Object>();
			im2.put("spinner", getText(R.string.rep_group2));
			im2.put("_id", 2L);
			lcg.add(im2);
			SimpleAdapter sa = new SimpleAdapter(this, lcg,
					android.R.layout.simple_spinner_item, new String[] { "spinner" },
					new int[] { android.R.id.text1 });
			sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sa.setViewBinder(new SimpleAdapter.ViewBinder()
			{
				// Writes the label's string form into the TextView; returning true tells the
				// adapter the view is already bound.
				public boolean setViewValue(View view, Object data, String textRepresentation)
				{
					((TextView) view).setText(textRepresentation);
					return true;
				}
			});
			mGroup.setAdapter(sa);
		}

		// With no saved state, the caller's extras supply the initial grouping.
		if (savedInstanceState == null)
			savedInstanceState = myIntent.getExtras();

		if ((savedInstanceState != null) && (mGroup != null))
		{
			if (savedInstanceState.containsKey("groupbydate"))
				setSpinnerId(mGroup, savedInstanceState.getLong("groupbydate"));
		}

		Button applyButton = (Button) findViewById(R.id.button1);
		applyButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An unchecked date stays 0, and a date that parses to 0 is left out of the result
				// as well.
				Long df = 0L, dt = 0L;
				try
				{
					if (mUseDateFrom.isChecked())
						df = Constants.str2unix(BydateRepFilter.this, mDateFrom.getText().toString());
					if (mUseDateTo.isChecked())
						dt = Constants.str2unix(BydateRepFilter.this, mDateTo.getText().toString());
				}
				catch (Exception e)
				{
					// On a parse failure the error dialog is shown and the screen stays open.
					new AlertDialog.Builder(BydateRepFilter.this) // use alert dialog
							.setMessage(R.string.misc_error)
							.setNeutralButton(R.string.ok, null)
							.show()
							.setOwnerActivity(BydateRepFilter.this);
					return;
				}

				// When the user spinner's id is not 0, the first unselected entry in mUsersList
				// becomes mCurrent and dialog 7 opens instead of returning a result.
				if (mNames.getSelectedItemId() != 0)
					for (userItem ui : mUsersList)
						if (!ui.selected)
						{
							mCurrent = ui;
							showDialog(7);
							return;
						}

				Bundle bundle = new Bundle();
				if (mUseDateFrom.isChecked() && (df != 0))
					bundle.putString("mydatefrom", mDateFrom.getText().toString());
				if (mUseDateTo.isChecked() && (dt != 0))
					bundle.putString("mydateto", mDateTo.getText().toString());

				bundle.putLong("groupbydate", mGroup.getSelectedItemId());
				bundle.putLong("rep_period_type", mPeriodType.getSelectedItemId());
				bundle.putLong("user", mNames.getSelectedItemId());
				bundle.putLong("rep_cur", mCurrency.getSelectedItemId());
				// The period timestamp is sent only when the period type is at position 1.
				if (mPeriodType.getSelectedItemPosition() == 1)
					bundle.putLong("rep_period", myDate.getTime());
				bundle.putBoolean("usecred", mUseCred.isChecked());
				bundle.putBoolean("skip done cred", mSkipDoneCred.isChecked());

				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (mGroup != null)
			outState.putLong("groupbydate", mGroup.getSelectedItemId());
		super.onSaveInstanceState(outState);
	}
}

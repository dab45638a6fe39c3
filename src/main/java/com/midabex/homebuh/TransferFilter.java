/*
 * Filter screen for transfers that adds optional incoming and outgoing account choices to the date
 * filter inherited from AccountFilter. Each account spinner is filled from the Accounts table and
 * is enabled only while its checkbox is checked. Initial state comes from the saved instance
 * state, or else from the launching intent's extras. On confirm, the dates are validated and a
 * bundle is returned with RESULT_OK; an account key is present only when that account is used.
 */
package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class TransferFilter extends AccountFilter {

	/**
	 * The same keys are used in saved state, incoming extras and the result bundle; the presence
	 * of a key, not its value, marks that account filter as active.
	 */
	public final static String ACCOUNTIN_CONTENT = "accountin";
	public final static String ACCOUNTOUT_CONTENT = "accountout";

    public Spinner		mAccountIn;
    public Spinner		mAccountOut;
    public CheckBox	mUseAccountIn;
    public CheckBox	mUseAccountOut;

	/**
	 * Setting the adapters' cursors to null closes the account cursors opened by fillAccountIn and
	 * fillAccountOut.
	 */
	@Override protected void onDestroy() {
		if (mAccountIn != null) {
			SimpleCursorAdapter adapter = (SimpleCursorAdapter)mAccountIn.getAdapter();
			if (adapter != null)
				adapter.changeCursor(null); 
		}
		if (mAccountOut != null) {
			SimpleCursorAdapter adapter = (SimpleCursorAdapter)mAccountOut.getAdapter();
			if (adapter != null)
				adapter.changeCursor(null); 
		}
		super.onDestroy();
	}

	public void fillAccountIn() {
		// The cursor is owned by the adapter and released in onDestroy; column 2 of
		// PROJECTION_ACCOUNT is read as the account's image id.
		Cursor c = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI, Constants.PROJECTION_ACCOUNT, null, null, null);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c,
				new String[] {"Account"}, new int[] {android.R.id.text1}){
		    @Override
			public void bindView(View view, Context context, Cursor cursor) {
		    	TextView txtView = (TextView) view;
				txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				// 3 dp is converted to pixels, rounded, and used as padding only when the account
				// has an image.
				txtView.setCompoundDrawablePadding(cursor.isNull(2) ? 0 : (int)(scale * 3 + 0.5f));
				txtView.setCompoundDrawablesWithIntrinsicBounds(
						cursor.isNull(2) || Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2)) == null? 
						null : getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))), 
								null, null, null);
		    	super.bindView(view, context, cursor);
			}
	    };
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccountIn.setAdapter(adapter);
	}

	/**
	 * Mirrors fillAccountIn for the outgoing-account spinner.
	 */
	public void fillAccountOut() {
		Cursor c = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI, Constants.PROJECTION_ACCOUNT, null, null, null);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, c,
				new String[] {"Account"}, new int[] {android.R.id.text1}){
		    @Override
			public void bindView(View view, Context context, Cursor cursor) {
		    	TextView txtView = (TextView) view;
				txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				txtView.setCompoundDrawablePadding(cursor.isNull(2) ? 0 : (int)(scale * 3 + 0.5f));
				txtView.setCompoundDrawablesWithIntrinsicBounds(
						cursor.isNull(2) || Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2)) == null? 
						null : getResources().getDrawable(Constants.ACCOUNT_IMAGES_GET(cursor.getInt(2))), 
								null, null, null);
		    	super.bindView(view, context, cursor);
			}
	    };
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccountOut.setAdapter(adapter);
	}

	@Override
	public void onCreate2(Bundle savedInstanceState) {
		
		skipSetContentView = true;
		setContentView(R.layout.transfer_filter);
		super.onCreate2(savedInstanceState);

		Intent intent = getIntent();  

    	mAccountIn = (Spinner) findViewById(R.id.account_in);
    	// The spinner stays disabled until its checkbox is checked, through the listener below.
    	mAccountIn.setEnabled(false);
        mUseAccountIn = (CheckBox) findViewById(R.id.use_accountin);
        mUseAccountIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAccountIn.setEnabled(isChecked);
			}
		});
    	fillAccountIn();
    	
    	mAccountOut = (Spinner) findViewById(R.id.account_out);
    	mAccountOut.setEnabled(false);
        mUseAccountOut = (CheckBox) findViewById(R.id.use_accountout);
        mUseAccountOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAccountOut.setEnabled(isChecked);
			}
		});
    	fillAccountOut();

        // Check the restored savedInstanceState
        if (savedInstanceState == null)
        	savedInstanceState = intent.getExtras();  
        // On a fresh start the intent extras stand in for the saved state, so a previous filter
        // prefills the screen; a missing key unchecks that account's box.
        if (savedInstanceState != null) {
	        if (savedInstanceState.containsKey(ACCOUNTIN_CONTENT)) {
	            mUseAccountIn.setChecked(true);
		        setSpinnerId(mAccountIn, savedInstanceState.getLong(ACCOUNTIN_CONTENT));
	        } else
	            mUseAccountIn.setChecked(false);
	        if (savedInstanceState.containsKey(ACCOUNTOUT_CONTENT)) {
	            mUseAccountOut.setChecked(true);
		        setSpinnerId(mAccountOut, savedInstanceState.getLong(ACCOUNTOUT_CONTENT));
	        } else
	            mUseAccountOut.setChecked(false);
        }
        
        final Button button = (Button) findViewById(R.id.button1);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A value of 0 means the date is unused or unparsed.
				Long dlgMyDateFrom = 0L;
				Long dlgMyDateTo = 0L;
				// If either checked date fails to parse, an error dialog is shown and the screen
				// stays open with nothing returned.
				try {
			        if (mUseDateFrom.isChecked())
						dlgMyDateFrom = Constants.str2unix(TransferFilter.this, mDateFrom.getText().toString());
			        if (mUseDateTo.isChecked())
						dlgMyDateTo = Constants.str2unix(TransferFilter.this, mDateTo.getText().toString());
				} catch (Exception e) {
	            	new AlertDialog.Builder(TransferFilter.this).setMessage(R.string.misc_error).
	            		setNeutralButton(R.string.ok, null).show().setOwnerActivity(TransferFilter.this);
					return;
				}
				
				Bundle bundle = new Bundle();
	            // getSelectedItemId returns the selected account's row _id.
	            if (mUseAccountIn.isChecked())
		       		bundle.putLong(ACCOUNTIN_CONTENT, mAccountIn.getSelectedItemId());
	            if (mUseAccountOut.isChecked())
		       		bundle.putLong(ACCOUNTOUT_CONTENT, mAccountOut.getSelectedItemId());
				// Dates are returned as their entered text, and only when they parsed to a
				// non-zero value.
				if (mUseDateFrom.isChecked() && dlgMyDateFrom != 0)
					bundle.putString("mydatefrom", mDateFrom.getText().toString());
				if (mUseDateTo.isChecked() && dlgMyDateTo != 0)
					bundle.putString("mydateto", mDateTo.getText().toString());
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The guard covers the case where the views were never created; only checked accounts are
		// saved, matching the key-presence rule.
		if (mAccountIn != null) {
            if (mUseAccountIn.isChecked())
        		outState.putLong(ACCOUNTIN_CONTENT, mAccountIn.getSelectedItemId());
            if (mUseAccountOut.isChecked())
        		outState.putLong(ACCOUNTOUT_CONTENT, mAccountOut.getSelectedItemId());
		}
		super.onSaveInstanceState(outState);
	}
}

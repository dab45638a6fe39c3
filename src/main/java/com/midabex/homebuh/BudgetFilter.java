/*
 * Extends the expense filter screen with an optional month restriction. It installs its own
 * layout, then restores the chosen month from saved state or from the launching intent. The user
 * picks a month through a month-year slider dialog. On confirm, every active criterion goes back
 * to the caller as a result Bundle. The month lives in myDate, is shown on the period button by
 * updatePeriod, and travels as UTC first-of-month milliseconds under the "period" key, the same
 * key read back on restore.
 */
package com.midabex.homebuh;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.util.Calendar;
import java.util.Date;

public class BudgetFilter extends ExpensesFilter {

	public Date myDate = null;
	private Button mPeriod;
	public CheckBox mUsePeriod;
	public void onCreate2(Bundle icicle) {
		
		// Order matters: the budget layout goes in before super.onCreate2 runs, so any views the
		// parent looks up come from budget_filter.
		skipSetContentView = true;
		setContentView(R.layout.budget_filter);
		
		super.onCreate2(icicle);
		
		Intent intent = getIntent();
		
		
		mPeriod = (Button) findViewById(R.id.period);
    	// Starts disabled; the use-period checkbox listener below keeps the button's enabled state
    	// equal to the box's checked state.
    	mPeriod.setEnabled(false);
    	mPeriod.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(5);
			}
		});
		
		mUsePeriod = (CheckBox)findViewById(R.id.use_period);
		mUsePeriod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPeriod.setEnabled(isChecked);
				
			}
		});
	
		// Saved state takes priority over the intent extras, so a recreated screen keeps the
		// user's edits rather than the original request.
		Bundle b = null;
		if (icicle != null) b=icicle;
		else b=intent.getExtras();
		
		// Defaults to now, so the button always has a month to show even when no period was passed
		// and the box stays unticked.
		myDate=Constants.now();

		if (b!=null) {
			if (b.containsKey("period")) {
				mUsePeriod.setChecked(true);
				myDate= new Date(b.getLong("period"));
			} else {
				mUsePeriod.setChecked(false);	
			}
		} 
		
		updatePeriod();
		
		final Button button = (Button) findViewById(R.id.button1);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		
            	Bundle myBundle = new Bundle();
            	
            	// The period key is written only when the box is ticked; an absent key is what
            	// tells the receiver that no month filter applies.
            	if (mUsePeriod.isChecked() && myDate != null) {
            		myBundle.putLong("period", myDate.getTime());
            	}
        		
        		if (mUseCategory.isChecked()) {
        			myBundle.putLong("category", mCategoryAuto.selectedId);
        			// Long.MIN_VALUE as selectedId marks an entry that matched no known category,
        			// so the typed text is sent alongside it.
        			if (mCategoryAuto.selectedId == Long.MIN_VALUE) {
        	            myBundle.putString("category_text", mCategoryAuto.getText().toString());
        	        }	
        		}
        		if (mUseSubcategory.isChecked()) {
        			// An unmatched subcategory is sent only when text was typed; an empty
        			// unmatched field sends nothing, unlike the category branch above.
        			if (mSubCategoryAuto.selectedId == Long.MIN_VALUE) {
        				if (mSubCategoryAuto.getText().toString()!=null && 
                				mSubCategoryAuto.getText().toString().length()>0 ) {
	    	        		myBundle.putString("subcategory_text", mSubCategoryAuto.getText().toString());
	    	        		myBundle.putLong("subcategory", mSubCategoryAuto.selectedId);
                		}	
        	        } else {			
        	            myBundle.putLong("subcategory", mSubCategoryAuto.selectedId);
        	        }
        		}
        		
        		myBundle.putBoolean("isExpenses", isExpenses);
        		
        		setResult( RESULT_OK, 
                          new Intent().putExtras(myBundle));
            	finish();
            }
        });
		
		
	
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		// The null check covers a save that happens before onCreate2 has found the checkbox.
		if (mUsePeriod != null && mUsePeriod.isChecked()) {
			outState.putLong("period", myDate.getTime());
		}
		
		super.onSaveInstanceState(outState);
		
	}

	
	public void updatePeriod() {
		// Read in UTC, matching how onDateSet builds myDate; a first-of-month UTC value with MONTH
		// 2 shows as months[2] followed by the year.
		Calendar myCal = Calendar.getInstance(Constants.UTC);
		myCal.setTime(myDate);
		int myYear=myCal.get(Calendar.YEAR);
		mPeriod.setText(Constants.months[myCal.get(Calendar.MONTH)]+" "+myYear);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar cal = Calendar.getInstance();

		switch (id) {
		case 5:

			Calendar myCal = Calendar.getInstance(Constants.UTC);
			myCal.setTime(myDate);
			
			cal.clear();
			cal.set(Calendar.YEAR, myCal.get(Calendar.YEAR));
			cal.set(Calendar.MONTH, myCal.get(Calendar.MONTH));
			// Only year and month are carried over from myDate; the day is fixed at 15, away from
			// both month ends.
			cal.set(Calendar.DAY_OF_MONTH, 15);
			
			return new MonthYearDateSliderCustom(this, mMonthYearSetListener, cal);

		}
		return null;
	}
	
	private DateSlider.OnDateSetListener mMonthYearSetListener = new DateSlider.OnDateSetListener() {

		public void onDateSet(DateSlider view, Calendar selectedDate) {


			// Rebuilt in UTC from just the picked year and month, so myDate is always 00:00 UTC on
			// day 1; picking month index 5 gives the first of that month.
			Calendar myCal = Calendar.getInstance(Constants.UTC);
			myCal.clear();
			myCal.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
			myCal.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
			myCal.set(Calendar.DAY_OF_MONTH, 1);
			myDate = myCal.getTime();
		
			updatePeriod();
		}
	};

}

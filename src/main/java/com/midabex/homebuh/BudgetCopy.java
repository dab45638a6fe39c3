/*
 * Screen for copying expense and/or income budget entries from one month to another through the
 * content resolver. onCreate2 wires the views, starts with the current moment as the source and
 * one month later as the target, then overrides these and the checkboxes from saved state or,
 * failing that, the launching intent's extras. The two period buttons open dialogs 5 and 6, whose
 * listeners store the first day of the picked month in UTC and refresh the labels through
 * updatePeriod. The confirm button turns both dates into a year and 1-based month, sends one
 * update per checked kind, and returns RESULT_OK.
 */
package com.midabex.homebuh;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.googlecode.android.widgets.DateSlider.DateSlider;

import java.util.Calendar;
import java.util.Date;

public class BudgetCopy extends BaseActivity{

    public static final String COPY_EXP_CONTENT = "copyexp";
    public static final String COPY_INC_CONTENT = "copyinc";
	public static final String PERIOD_FROM_CONTENT = "period_from";
	public static final String PERIOD_TO_CONTENT = "period_to";


    // general interface items
    
    private Button mPeriodFrom, mPeriodTo;
    
    /**
     * Public checkboxes choosing which budget kinds are copied; their state is saved in
     * onSaveInstanceState.
     */
    public CheckBox mCopyExp;
    public CheckBox mCopyInc;
    
    
    // some variables    

    public Date myDateFrom = null;
    /**
     * Source and target periods; only their year and month, read in UTC, are used.
     */
    public Date myDateTo = null;    



    @Override
    public void onCreate2(Bundle savedInstanceState) {
        setContentView(R.layout.budget_copy);
    	
		super.onCreate2(savedInstanceState);
		setTitle(R.string.budget_copy_title);

		Intent intent = getIntent();


        mPeriodFrom = (Button) findViewById(R.id.period_from);
        mPeriodFrom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(5);
            }
        });

        mPeriodTo = (Button) findViewById(R.id.period_to);
        mPeriodTo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(6);
            }
        });

        mCopyExp = (CheckBox) findViewById(R.id.copy_expenses);        
        mCopyInc = (CheckBox) findViewById(R.id.copy_incomes);
        
        
        // Without saved state the intent's extras serve as the initial values, so a caller can
        // preset the period and checkboxes with the same keys.
        if (savedInstanceState == null) {
            savedInstanceState = intent.getExtras();
        }
        
        Calendar cal = Constants.nowC();
        myDateFrom = cal.getTime();

        // Default target is one month after the source, so March as source gives April as target.
        cal.add(Calendar.MONTH, 1);
        myDateTo = cal.getTime();
        
            
        if (savedInstanceState != null) {
            // A bundle lacking these keys reads the long as 0 (the epoch) and the booleans as
            // false.
            myDateFrom = new Date(savedInstanceState.getLong(PERIOD_FROM_CONTENT));
            myDateTo = new Date(savedInstanceState.getLong(PERIOD_TO_CONTENT));
            mCopyExp.setChecked(savedInstanceState.getBoolean(COPY_EXP_CONTENT));
            mCopyInc.setChecked(savedInstanceState.getBoolean(COPY_INC_CONTENT));
        }
            
        
        updatePeriod();

        ((Button) findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	ContentValues values = new ContentValues();
            	
            	Calendar calendar = Calendar.getInstance(Constants.UTC);
   	
            	calendar.setTime(myDateFrom);
                values.put("yearfrom", calendar.get(Calendar.YEAR));
                // Calendar.MONTH counts from 0, so adding 1 sends January as 1 and December as 12.
                values.put("monthfrom", calendar.get(Calendar.MONTH)+1);    

            	calendar.setTime(myDateTo);
                values.put("yearto", calendar.get(Calendar.YEAR));
                values.put("monthto", calendar.get(Calendar.MONTH)+1);    
                 
                // Each kind is copied only when its box is checked; with neither checked no update
                // is sent, yet the screen still ends with RESULT_OK.
                if(mCopyExp.isChecked())
                	getContentResolver().update(HomeBuh.BudgetExp.COPY_URI, values, null, null);
                
                if(mCopyInc.isChecked())
                	getContentResolver().update(HomeBuh.BudgetInc.COPY_URI, values, null, null);

                
                setResult(RESULT_OK, null);                
                finish();
                
            }
        });

        ((Button) findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }
    

    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each value is written only when set, so a missing key is read back by onCreate2 as 0 or
        // false.
        if(myDateFrom!=null)
        	outState.putLong(PERIOD_FROM_CONTENT, myDateFrom.getTime());
        if(myDateTo!=null)
        	outState.putLong(PERIOD_TO_CONTENT, myDateTo.getTime());
        if(mCopyExp!=null)
        	outState.putBoolean(COPY_EXP_CONTENT, mCopyExp.isChecked());
        if(mCopyInc!=null)
        	outState.putBoolean(COPY_INC_CONTENT, mCopyInc.isChecked());
        super.onSaveInstanceState(outState);
    }


        
	/**
	 * Labels both buttons as month name and year, indexing Constants.months by the zero-based UTC
	 * month; it needs both dates and both buttons to be set.
	 */
	public void updatePeriod() {

		Calendar calendar = Calendar.getInstance(Constants.UTC);
		
		calendar.setTime(myDateFrom);
		int year = calendar.get(Calendar.YEAR);
		mPeriodFrom.setText(Constants.months[calendar.get(Calendar.MONTH)]+" "+year);
		
		calendar.setTime(myDateTo);
		year = calendar.get(Calendar.YEAR);
		mPeriodTo.setText(Constants.months[calendar.get(Calendar.MONTH)]+" "+year);
		
	}
    
    /**
     * Handles the source-month dialog; the target-month listener below differs only in the field
     * it writes.
     */
    private DateSlider.OnDateSetListener mMonthYearSetListener =
        new DateSlider.OnDateSetListener() {
        public void onDateSet(DateSlider view, Calendar selectedDate) {

        	Calendar calendar = Calendar.getInstance(Constants.UTC);        
        	// Clearing zeroes the time fields, so the stored date is midnight on day 1 of the
        	// chosen month in UTC.
        	calendar.clear();
        	calendar.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            myDateFrom = calendar.getTime();

        	updatePeriod();
            
        	
        }
    };
    
    private DateSlider.OnDateSetListener mMonthYearSetListener2 =
        new DateSlider.OnDateSetListener() {
        public void onDateSet(DateSlider view, Calendar selectedDate) {

        	Calendar calendar = Calendar.getInstance(Constants.UTC);        
        	calendar.clear();
        	calendar.set(Calendar.YEAR, selectedDate.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, selectedDate.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            myDateTo = calendar.getTime();

        	updatePeriod();
            
        	
        }
    };
    
    
    /**
     * Builds the month pickers for ids 5 (source) and 6 (target); any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dlg = null;
    	Calendar calendar;
    	Calendar currentTime;



    	
        switch (id) {          
        case 5:
        	// The picker's start value uses the default time zone, while the month itself is read
        	// from the stored date in UTC.
        	calendar = Calendar.getInstance();
            currentTime = Calendar.getInstance(Constants.UTC);
            currentTime.setTime(myDateFrom);
            calendar.clear();
            calendar.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
            // Midnight on the 15th lies far enough from both month edges that any time-zone offset
            // still leaves the date inside the same month.
            calendar.set(Calendar.DAY_OF_MONTH, 15);
            dlg = new MonthYearDateSliderCustom(this, mMonthYearSetListener, calendar);        	
        	break; 
        case 6:
        	calendar = Calendar.getInstance();
            currentTime = Calendar.getInstance(Constants.UTC);
            currentTime.setTime(myDateTo);
            calendar.clear();
            calendar.set(Calendar.YEAR, currentTime.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, currentTime.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, 15);
            dlg = new MonthYearDateSliderCustom(this, mMonthYearSetListener2, calendar);        	
        	break;         
        }
        
        return dlg;
    }
	       

        
}

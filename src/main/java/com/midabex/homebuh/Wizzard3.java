/*
 * Second of three numbered wizard steps: lists stored currencies and lets the user add more
 * through CurrencyEditor. updateView rebuilds the list from the provider and stores the row count
 * in cnt, which decides whether the add button shows and whether Next advances. Navigation
 * handlers finish this activity before starting the neighbouring step.
 */
package com.midabex.homebuh;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Wizzard3 extends Wizzard2 {

	/**
	 * Order matters: updateView reads NameCurrency at index 2 and the CurrencyList id at index 6.
	 */
	private static final String[] PROJECTION = new String[] { 
    		"_id",
    		"CurDefault",
    		"NameCurrency",
    		"NameFull",
    		"NameShort",
    		"NumCurrencyUser",
    		"CurrencyList" 
    		};

	TextView currency;
	Button addCur;
	/**
	 * Currency rows found by the last updateView; zero makes Next open the currency editor instead
	 * of advancing.
	 */
	int cnt = 0;
	
	@Override
	int contentId() {
		return R.layout.activity_wizzard3;
	}

	@Override
	void updateView() {
	    // Covers a call that comes before onCreate assigns the field.
	    if ( currency == null ) { 
	    	currency = (TextView)findViewById(R.id.currency); 
	    } 		

	    String names = "";
        Cursor c = getContentResolver().query(HomeBuh.Currency.CONTENT_URI, PROJECTION, null, null, null);
        cnt = 0;
    	if (c != null)
    	{
    		// cnt includes currencies whose CurrencyList row is missing, though they add no line.
    		cnt = c.getCount();
    		
    		// ndx advances only when a line is added, so numbering has no gaps.
    		int ndx = 1;
    		while (c.moveToNext())
    		{
    	        // The matched row supplies NameTicker, giving lines like "1. Name (TICKER)".
    	        Cursor cl = getContentResolver().query(HomeBuh.CurrencyList.CONTENT_URI, null, 
    	        		"_id=" + c.getString(6), null, null);
    	        if ( cl != null ) {
    	        	if ( cl.moveToFirst()) {
	            		names = names + (names.isEmpty()?"":"\n") + (ndx++) + ". "+c.getString(2) + " (" + 
	    	        			cl.getString(cl.getColumnIndex("NameTicker")) + ")";
	            	}
	            	cl.close();    		    
    	        }
    		}
       		c.close();
    	}		
		// A space replaces an empty list; the add button then hides once cnt reaches two.
		if(names.isEmpty())
			names=" ";
		currency.setText(names);
		
		((Button)findViewById(R.id.button2)).setVisibility(cnt>=2?View.INVISIBLE:View.VISIBLE);

	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addCur = (Button)findViewById(R.id.button2);
        
		step.setText(String.format(getText(R.string.wizzard_step).toString(),2,3));

	    currency = (TextView)findViewById(R.id.currency); 
	    currency.setMovementMethod(new ScrollingMovementMethod());

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if ( cnt == 0)
				{
					// callOnClick exists only from API 15; older devices use performClick.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	        	        addCur.callOnClick();
					else
						addCur.performClick();
					return;
				}
				
				finish();
				Intent intent = new Intent();
	            intent.setClass(Wizzard3.this,  Wizzard4.class);
	            startActivity(intent);
			}
		});	
		
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				finish();
				Intent intent = new Intent();
	            intent.setClass(Wizzard3.this,  Wizzard2.class);
	            startActivity(intent);
			}
		});	
		
		addCur.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		
	            startActivity(new Intent(Wizzard3.this, CurrencyEditor.class)
	            .setData(HomeBuh.Currency.CONTENT_URI)
	            .setAction(Intent.ACTION_INSERT));			}
		});	

    }	
}

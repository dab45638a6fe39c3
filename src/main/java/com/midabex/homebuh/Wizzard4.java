/*
 * Third and last numbered wizard step: shows the names of stored accounts and opens AccountEditor
 * to insert a new one. updateView rebuilds the text from the Accounts provider and hides the
 * account block and its description while none exist. Next moves on to Wizzard5 with no check,
 * Prev returns to Wizzard3, each finishing this activity first.
 */
package com.midabex.homebuh;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Wizzard4 extends Wizzard2 {

	TextView accounts;

	@Override
	int contentId() {
		return R.layout.activity_wizzard4;
	}
	
	@Override
	void updateView() {
	    // Same lazy lookup as the currency step, for a call arriving before onCreate assigns the
	    // field.
	    if ( accounts == null ) { 
	    	accounts = (TextView)findViewById(R.id.accounts); 
	    } 		
		
	    String acc = "";
	    Cursor c = getContentResolver().query(HomeBuh.Accounts.CONTENT_URI, null, null, null, null );
	   	if( c != null )
	   	{
	   		while(c.moveToNext())
	   		{
	   			// Names are joined with newlines; an empty provider leaves acc empty, which drives
	   			// the hiding below.
	   			acc=acc+(acc.isEmpty()?"":"\n")+c.getString(c.getColumnIndex("Account"));
	   		}
	   		c.close();
	   	}
	 
	   	((LinearLayout)findViewById(R.id.LinearLayout01)).
	   		setVisibility(acc.isEmpty()?View.INVISIBLE:View.VISIBLE);
	   	((TextView)findViewById(R.id.account_descr)).
   			setVisibility(acc.isEmpty()?View.INVISIBLE:View.VISIBLE);
	   
	   	// A single space keeps the TextView from being set to an empty string.
	   	if(acc.isEmpty())
	   		acc=" ";
		accounts.setText(acc);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		((HBApp)getApplication()).getCurrentCurrency();
	
		// Fills the step caption with 3 and 3 as format arguments.
		step.setText(String.format(getText(R.string.wizzard_step).toString(),3,3));

	    accounts = (TextView)findViewById(R.id.accounts); 
	    accounts.setMovementMethod(new ScrollingMovementMethod());

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
				Intent intent = new Intent();
	            intent.setClass(Wizzard4.this,  Wizzard5.class);
	            startActivity(intent);
			}
		});	
		
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				finish();
				Intent intent = new Intent();
	            intent.setClass(Wizzard4.this,  Wizzard3.class);
	            startActivity(intent);
			}
		});	
		
		((Button)findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(Wizzard4.this, AccountEditor.class)
		            .setData(HomeBuh.Accounts.CONTENT_URI)
		            .setAction(Intent.ACTION_INSERT));
			}
		});	
    }	
}

/*
 * Second wizard step: reuses Wizzard1's onCreate with its own layout, then rewires next, back and
 * close. updateView checks whether any user exists. If none does, it offers a button that opens
 * UserEditor to insert one; if one does, it names that user and makes it current. When the screen
 * resumes after a pause and a user has appeared since, onResume presses next automatically, which
 * moves on to Wizzard3. Back and prev both return to Wizzard1.
 */
package com.midabex.homebuh;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Wizzard2 extends Wizzard1 {

	/**
	 * Only positions 0 (Name) and 1 (_id) are read by updateView.
	 */
	String[] PROJECTION = 
	{
	   	"Name",        		// 0
	   	"_id",			// 1
	   	"PassExists",   // 2
	   	"RemindAnswer", // 3
	   	"RemindQuestion", // 4
	   	"Password", // 5
	   	"TruePass", // 6
	   	"LastUser",     // 7
	};
	TextView step;

	@Override
	protected void onPause() {
		super.onPause();
		// Marks that the screen left the foreground, so the next onResume re-queries the users.
		haspaused = true;
	}
	
	void updateView()
	{
		// Guards against a subclass whose contentId gives another layout that lacks these views.
		if (contentId() == R.layout.activity_wizzard2)
		{
	        findViewById(R.id.button2).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.name)).setText(getText(R.string.wizzard_str4));
	        // Only the first returned row is used: its name is shown and its id becomes the
	        // current user.
	        Cursor cursor = getContentResolver().query(HomeBuh.Users.CONTENT_URI, PROJECTION, null, null, null);
	        // Reset before the query so a null or empty cursor leaves hasName false and the add
	        // button visible.
	        hasName = false;

	        if (cursor != null) 
	        {
		        if (cursor.moveToFirst())
		        {
			        findViewById(R.id.button2).setVisibility(View.GONE);
		        	((TextView)findViewById(R.id.name)).setText(String.format(getText(R.string.wizzard_str5).toString(), cursor.getString(0)));
			        hasName = true;
			        ((HBApp) getApplication()).setCurrentUser(cursor.getString(1));
		        }
		        cursor.close();
	        }
		}
	}
	/**
	 * null until updateView first runs; onResume compares against it to detect a newly added user.
	 */
	private Boolean hasName = null;
	
	Boolean haspaused = false;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (haspaused)
		{
			Boolean oldState = hasName;
			updateView();
			// Advances only on a change from false to true. For example, with no users at onCreate
			// hasName is false; the user adds one in the editor; on return hasName becomes true
			// and next is clicked.
			if (oldState!= null && oldState == false && hasName)
			{
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	            	next.callOnClick();
	            else
	            	next.performClick();
			}
		}
		// Cleared so that only a resume that follows a pause triggers the re-check.
		haspaused = false;
	}
	
	Button close, prev;

	@Override
	int contentId()
	{
		return R.layout.activity_wizzard2;
	}
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
    	// The parent onCreate inflates the layout from the overridden contentId and sets a next
    	// listener that is replaced below.
    	super.onCreate(savedInstanceState);
        step = (TextView) findViewById(R.id.step_textView);
        // Fills the step label's format string with 1 and 3.
        step.setText(String.format(getText(R.string.wizzard_step).toString(), 1, 3));
        next.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	        	// Moves on only when a user exists; otherwise next behaves like the add-user
	        	// button.
	        	if (hasName)
	        	{
	        		finish();
	            	Intent intent = new Intent();
	            	intent.setClass(Wizzard2.this, Wizzard3.class);
	                startActivity(intent);
	        	}
	            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	            	findViewById(R.id.button2).callOnClick();
	            else
	            	findViewById(R.id.button2).performClick();
        	}
        });
        close = (Button) findViewById(R.id.button1);
        close.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
	        	finish();
        	}
        });
        prev = (Button) findViewById(R.id.button3);
        prev.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
            	Intent intent = new Intent();
            	intent.setClass(Wizzard2.this, Wizzard1.class);
                startActivity(intent);
        	}
        });
		if (contentId() == R.layout.activity_wizzard2)
		{
	        // The add button exists only in this step's layout, hence the same layout guard as in
	        // updateView.
	        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
		        	final Intent intent = new Intent(Intent.ACTION_INSERT, getIntent().getData());
		        	intent.setClass(Wizzard2.this, UserEditor.class);
		            startActivity(intent);
	        	}
	        });
	        
		}
        // Runs after all listeners are set, so hasName is known before any click can happen.
        updateView();
    }

	/**
	 * Back behaves like prev: this step closes and Wizzard1 is opened again.
	 */
	@Override
	public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        	prev.callOnClick();
        else
        	prev.performClick();
	}

}

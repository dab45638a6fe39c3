/*
 * First wizard screen: sets the theme, then inflates whatever layout contentId returns, which lets
 * a subclass reuse this onCreate with its own layout. Its next button closes this screen and opens
 * Wizzard2.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Wizzard1 extends Activity{
	
	@Override
	protected void attachBaseContext(Context base) {
	    super.attachBaseContext(HBContextWrapper.wrap(base));
	}
	
	Button next;

	/**
	 * Overridden by Wizzard2 so that the shared onCreate inflates the step's own layout.
	 */
	int contentId()
	{
		return R.layout.activity_wizzard1;
	}
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
    {
		Boolean hasSmallSpace = getApplication().getResources().getBoolean(R.bool.large_layout);
        // The theme must be applied before super.onCreate so that the inflated layout uses it.
        setTheme(((HBApp) getApplication()).getCurrentTheme(hasSmallSpace, false));
    	super.onCreate(savedInstanceState);
        setContentView(contentId());
        next = (Button) findViewById(R.id.button4);
        next.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The current step is finished before the next one starts, so wizard steps never
        		// pile up on the back stack.
        		finish();
            	Intent intent = new Intent();
            	intent.setClass(Wizzard1.this, Wizzard2.class);
                startActivity(intent);
        	}
        });
    }
}

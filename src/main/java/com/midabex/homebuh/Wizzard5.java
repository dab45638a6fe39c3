/*
 * Closing wizard page with no data of its own: Next only finishes the activity, ending the wizard,
 * while Prev finishes it and reopens Wizzard4.
 */
package com.midabex.homebuh;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Wizzard5 extends Wizzard2 {

	@Override
	int contentId()
	{
		return R.layout.activity_wizzard5;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// No activity is started here, so the wizard chain ends.
				finish();
			}
		});	
		
		prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				finish();
				Intent intent = new Intent();
	            intent.setClass(Wizzard5.this,  Wizzard4.class);
	            startActivity(intent);
			}
		});	
    }	
}

/*
 * Finishes right after creation, with the transition animations set to none.
 */
package com.midabex.homebuh;

import android.app.Activity;
import android.os.Bundle;

public class FinActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		finish();
	}
    
}

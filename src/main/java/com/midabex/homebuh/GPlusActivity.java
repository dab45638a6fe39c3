/*
 * Shows the app's +1 button in a themed activity sized like a dialog. onCreate applies the theme
 * before the base setup, then resizes the window. onCreate2 sets the layout and finds the button,
 * which onResume initializes each time. A click on the button stores a preference flag and then
 * starts the intent the button supplies.
 */
package com.midabex.homebuh;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import com.google.android.gms.plus.PlusOneButton;

public class GPlusActivity extends BaseActivity {
	PlusOneButton mPlusOneButton;

	public static void setDialogWhenLarge(Activity activity) {
	    Rect displayRectangle = new Rect();
    	Window window = activity.getWindow();
		int h, w;
    	window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
    	h = displayRectangle.height();
    	w = displayRectangle.width();
    	// In portrait, a 1000x1600 frame gives a 900x900 square window.
    	if (w < h){//portrait
	    	window.setLayout((int) (w*0.9F), (int) (w*0.9F));
    	}
    	else//landscape
    	{
    		h=(int)(h*0.9F);
    		w=(int) (w*0.7F); 
    		if (w<h) w=h;
    		window.setLayout(w, h);
    	}
    	ActionBar actionBar = activity.getActionBar();
    	actionBar.hide();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that the window is built with it.
		setTheme(((HBApp)getApplication()).getCurrentTheme(true));
		super.onCreate(savedInstanceState);
		setDialogWhenLarge(this);
	}

	@Override
	public void onCreate2(Bundle savedInstanceState) {
        setContentView(R.layout.gplus);
        super.onCreate2(savedInstanceState);
        // Find the Google+ +1 button.
        mPlusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);
        activityAsDialog=true;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Refresh the state of the +1 button each time the activity receives focus.
		try {
	        mPlusOneButton.initialize(
					"https://play.google.com/store/apps/details?id=com.solrara.homebuh",
					new PlusOneButton.OnPlusOneClickListener() {
						@Override
						public void onPlusOneClick(Intent intent) {
							try {
								// commit writes the flag synchronously, so it is saved before the
								// intent starts.
								PreferenceManager.getDefaultSharedPreferences(GPlusActivity.this).edit().putBoolean("gplusClicked", true).commit();
								startActivityForResult(intent, 0);
							}
							catch (Exception e){}
						}
					});
		}
		catch (Exception e){}
	}
}

/*
 * Provides the PIN lock screen on top of lollipin's AppLockActivity. It hides the action bar,
 * forces portrait on small layouts, styles the fingerprint hint, and picks a dark layout when the
 * app's black theme is on. The back key cannot dismiss lock types that are not backable. If the
 * library's own resume step throws a NullPointerException, onResume falls back to a local
 * fingerprint setup that checks each piece before use.
 */
package com.midabex.homebuh;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.FingerprintUiHelper;

public class PinActivity extends AppLockActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getActionBar().hide();
	    if (!BaseActivity.mIsLargeLayout) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	    	
	    }
        TextView fpTV = (TextView) findViewById(R.id.pin_code_fingerprint_textview);
    	fpTV.setTextColor(ContextCompat.getColor(this, R.color.hint_color));                	
	    fpTV.setText(getResources().getString(R.string.pin_code_fingerprint_text));
        
    }
    
    /**
     * These overrides are required by AppLockActivity; the forgot-PIN request, failures and
     * successes trigger no extra action here.
     */
    @Override
    public void showForgotDialog() {          
    }
    
    @Override
    public void onPinFailure(int attempts) {          
    }    
    
    @Override
    public void onPinSuccess(int attempts) {     
    }
    
    @Override
    public void onBackPressed() {
        if (!super.getBackableTypes().contains(mType)) {
            //Prevent the user from leaving the PIN Screen
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
    
    @Override 
    protected void attachBaseContext(Context newBase) {
       // Every resource lookup of this activity goes through the context returned by
       // HBContextWrapper.wrap.
       super.attachBaseContext(HBContextWrapper.wrap(newBase));
    }

    @Override
    public int getContentView() {
    	// The app's own layout is used only for the black theme; otherwise the library's default
    	// applies.
    	if(((HBApp)getApplication()).isBlackTheme()){
    		return R.layout.activity_pin;
    	}else {
    		return super.getContentView();
    	}
    }

    @Override
    public int getPinLength() {
        return super.getPinLength();
    }
    
    @Override
    protected void onResume() {
    	try {
    		super.onResume();		
    	} catch (NullPointerException e) {
    		// the library's fingerprint setup failed; redo it with null checks
    		initLayoutForFingerprintFixed();
    	}
	}

    /**
     * Shows the fingerprint icon and text only when all of these hold: the type is 4, the API
     * level is at least M, a manager exists, hardware is detected, the helper reports fingerprint
     * auth available, and the app lock enables it. Otherwise both views are hidden.
     */
    private void initLayoutForFingerprintFixed() {

        mFingerprintImageView = (ImageView) findViewById(com.github.omadahealth.lollipin.lib.R.id.pin_code_fingerprint_imageview);
        mFingerprintTextView = (TextView) findViewById(com.github.omadahealth.lollipin.lib.R.id.pin_code_fingerprint_textview);

		
        // type 4: unlocking with an existing PIN
        if (mType == 4
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getSystemService can return null, which the check below handles before any call on
            // the manager.
            mFingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            mFingerprintUiHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(
                    mFingerprintManager).build(mFingerprintImageView, mFingerprintTextView,
                    this);

            try {
                if (mFingerprintManager == null || !mFingerprintManager.isHardwareDetected()
                        || !mFingerprintUiHelper.isFingerprintAuthAvailable()
                        || !mLockManager.getAppLock().isFingerprintAuthEnabled()) {
                    mFingerprintImageView.setVisibility(View.GONE);
                    mFingerprintTextView.setVisibility(View.GONE);
                } else {
                    mFingerprintImageView.setVisibility(View.VISIBLE);
                    mFingerprintTextView.setVisibility(View.VISIBLE);
                    // Starts fingerprint authentication, whose results the helper reports back to
                    // this activity.
                    mFingerprintUiHelper.startListening();
                }
            } catch (SecurityException e) {
                // Fingerprint calls throw SecurityException when the fingerprint permission is not
                // granted; the views are then hidden instead of crashing.
                Log.e(TAG, e.toString());
                mFingerprintImageView.setVisibility(View.GONE);
                mFingerprintTextView.setVisibility(View.GONE);
            }
        } else {
            mFingerprintImageView.setVisibility(View.GONE);
            mFingerprintTextView.setVisibility(View.GONE);
        }
	}
    
}

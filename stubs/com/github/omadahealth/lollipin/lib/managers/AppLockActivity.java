/*
 * Stand-in for the LolliPin library (not served by Maven Central): the PIN lock screen. Started
 * with extra "type": ENABLE_PINLOCK asks for a new PIN twice and stores it, UNLOCK_PIN accepts
 * only the stored PIN. Both end with RESULT_OK on success. Written from the app's calls.
 */
package com.github.omadahealth.lollipin.lib.managers;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.R;

import java.util.Arrays;
import java.util.List;

public class AppLockActivity extends Activity implements FingerprintUiHelper.Callback {

    protected static final String TAG = "AppLockActivity";

    protected int mType;
    protected LockManager mLockManager;
    /**
     * These stay null because this stub never builds a fingerprint helper; LolliPin's unlock
     * screen sets one up when fingerprint sign-in is enabled.
     */
    protected ImageView mFingerprintImageView;
    protected TextView mFingerprintTextView;
    protected FingerprintManager mFingerprintManager;
    protected FingerprintUiHelper mFingerprintUiHelper;

    private TextView mPinField;
    private String mPinCode = "";
    // First entry of a new PIN while it waits to be confirmed.
    private String mNewPinCode;
    private int mAttempts = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        mType = getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN);
        mLockManager = LockManager.getInstance();

        int logoId = mLockManager.getAppLock().getLogoId();
        if (logoId != 0) {
            ((ImageView) findViewById(R.id.pin_code_logo_imageview)).setImageResource(logoId);
        }
        mFingerprintImageView = (ImageView) findViewById(R.id.pin_code_fingerprint_imageview);
        mFingerprintTextView = (TextView) findViewById(R.id.pin_code_fingerprint_textview);
        mPinField = (TextView) findViewById(R.id.pin_code_field);

        ViewGroup keypad = (ViewGroup) findViewById(R.id.pin_code_keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) keypad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                row.getChildAt(j).setOnClickListener(mKeyListener);
            }
        }
    }

    private final View.OnClickListener mKeyListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.pin_code_delete) {
                if (mPinCode.length() > 0) {
                    setPinCode(mPinCode.substring(0, mPinCode.length() - 1));
                }
                return;
            }
            setPinCode(mPinCode + ((Button) v).getText());
            if (mPinCode.length() == getPinLength()) {
                onPinCodeEntered(mPinCode);
            }
        }
    };

    private void setPinCode(String pinCode) {
        mPinCode = pinCode;
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < pinCode.length(); i++) {
            dots.append('\u25CF');
        }
        mPinField.setText(dots);
    }

    private void onPinCodeEntered(String pinCode) {
        setPinCode("");
        AppLock appLock = mLockManager.getAppLock();
        if (mType == AppLock.ENABLE_PINLOCK) {
            if (mNewPinCode == null) {
                mNewPinCode = pinCode;
                return;
            }
            if (!mNewPinCode.equals(pinCode)) {
                mNewPinCode = null;
                onPinFailure(mAttempts++);
                return;
            }
            appLock.setPasscode(pinCode);
        } else if (!appLock.checkPasscode(pinCode)) {
            onPinFailure(mAttempts++);
            return;
        }
        appLock.setLastActiveMillis();
        onPinSuccess(mAttempts);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Nothing in this stub reads this list, so Back closes the lock screen in any mode and leaves
     * RESULT_CANCELED; LolliPin ignores Back in modes that are not listed.
     */
    public List<Integer> getBackableTypes() {
        return Arrays.asList(AppLock.ENABLE_PINLOCK);
    }

    public int getContentView() {
        return R.layout.activity_pin;
    }

    public int getPinLength() {
        return 4;
    }

    public void showForgotDialog() {
    }

    public void onPinFailure(int attempts) {
    }

    public void onPinSuccess(int attempts) {
    }
}

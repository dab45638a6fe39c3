/*
 * Stand-in for the Samsung Zirconia licensing library (no Maven artifact). There is no
 * licensing service here: every check ends in licenseCheckedAsInvalid, answered on the main
 * thread. Written from the app's calls.
 */
package com.samsung.zirconia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Zirconia {

    private LicenseCheckListener mListener;

    public Zirconia(Context context) {
    }

    public void doVariablesTest() {
    }

    public void setLicenseCheckListener(LicenseCheckListener listener) {
        mListener = listener;
    }

    public void checkLicense(boolean option1, boolean option2) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                mListener.licenseCheckedAsInvalid();
            }
        });
    }
}

/*
 * Stand-in for PlusOneButton of Google Play services "plus" (not served by Maven Central; the
 * service is gone). It shows nothing and sends nothing. Written from the app's calls.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

    public interface OnPlusOneClickListener {
        void onPlusOneClick(Intent intent);
    }

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String url, OnPlusOneClickListener listener) {
    }
}

/*
 * Stand-in for the DateSlider library (no Maven artifact): calendar helpers for labelers.
 * Written from the app's calls.
 */
package com.googlecode.android.widgets.DateSlider.labeler;

import java.util.Calendar;

public class Util {

    public static Calendar addMonths(long time, int months) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.add(Calendar.MONTH, months);
        return c;
    }
}

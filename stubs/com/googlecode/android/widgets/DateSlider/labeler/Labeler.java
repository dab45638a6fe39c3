/*
 * Stand-in for the DateSlider library (no Maven artifact): labels one column of the date
 * slider and steps its time. Written from the app's calls.
 */
package com.googlecode.android.widgets.DateSlider.labeler;

import com.googlecode.android.widgets.DateSlider.TimeObject;

import java.util.Calendar;

public abstract class Labeler {

    // The sizes are those of the real slider's label cells; this stand-in's layout sizes its own.
    public Labeler(int minWidth, int minHeight) {
    }

    public abstract TimeObject add(long time, int val);

    protected abstract TimeObject timeObjectfromCalendar(Calendar c);
}

/*
 * Stand-in for the DateSlider library (no Maven artifact): a label with the time span it
 * stands for. Written from the app's calls.
 */
package com.googlecode.android.widgets.DateSlider;

public class TimeObject {

    public final CharSequence text;
    public final long startTime;
    public final long endTime;

    public TimeObject(CharSequence text, long startTime, long endTime) {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}

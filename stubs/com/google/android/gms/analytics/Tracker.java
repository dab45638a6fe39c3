/*
 * Stand-in for Tracker of Google Play services analytics (its classes are not served by Maven
 * Central). It sends nothing. Written from the app's calls.
 */
package com.google.android.gms.analytics;

public class Tracker {

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}

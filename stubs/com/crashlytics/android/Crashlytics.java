/*
 * Stand-in for Crashlytics of the Fabric SDK (not served by Maven Central). It reports nothing.
 * Written from the app's calls.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}

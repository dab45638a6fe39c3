/*
 * Stand-in for the Fabric SDK (not served by Maven Central). It starts nothing and sends
 * nothing. Written from the app's calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}

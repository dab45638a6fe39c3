/*
 * Stand-in for the Google Play Licensing library (LVL, not served by Maven Central): the
 * response codes handed to LicenseCheckerCallback. Written from the app's calls.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}

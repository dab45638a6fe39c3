/*
 * Stand-in for the Google Play Licensing library (LVL, not served by Maven Central).
 * Written from the app's calls.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}

/*
 * Stand-in for the Samsung Zirconia licensing library (no Maven artifact).
 * Written from the app's calls.
 */
package com.samsung.zirconia;

public interface LicenseCheckListener {

    void licenseCheckedAsValid();

    void licenseCheckedAsInvalid();
}

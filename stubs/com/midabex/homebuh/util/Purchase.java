/*
 * Stand-in for the in-app billing v3 helper (not in the sources; Google Play billing is not here):
 * one owned product. The empty inventory never hands one out. Written from the app's calls.
 */
package com.midabex.homebuh.util;

public abstract class Purchase {

    public abstract int getPurchaseState();
}

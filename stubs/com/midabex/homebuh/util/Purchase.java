/*
 * Stand-in for the in-app billing v3 helper (not in the sources; Google Play billing is not here):
 * one owned product. Written from the app's calls.
 */
package com.midabex.homebuh.util;

public class Purchase {

    private final int mPurchaseState;

    Purchase(int purchaseState) {
        mPurchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}

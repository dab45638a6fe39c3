/*
 * Stand-in for the in-app billing v3 helper (not in the sources; Google Play billing is not here):
 * the products the user owns, always none. Written from the app's calls.
 */
package com.midabex.homebuh.util;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}

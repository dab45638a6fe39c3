/*
 * Stand-in for the in-app billing v3 helper (not in the sources; Google Play billing is not here):
 * the products the user owns. Written from the app's calls.
 */
package com.midabex.homebuh.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}

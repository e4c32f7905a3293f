// Stand-in for the app's In-app Billing inventory (Google Play billing is not available here):
// the purchases owned, by SKU. Empty unless a test in this package adds one.
package com.kg.kgsolutions.prioritylist.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Package-private: only reachable from a test in this package. */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}

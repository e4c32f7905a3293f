// Stand-in for the app's In-app Billing purchase (Google Play billing is not available here):
// a SKU with an empty developer payload. Only a test in this package can create one.
package com.kg.kgsolutions.prioritylist.util;

public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return "";
    }
}

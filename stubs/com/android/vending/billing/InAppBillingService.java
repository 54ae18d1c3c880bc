// Stand-in for the store's in-app billing service (not rebuilt: no store is reached here). It
// answers unpaid: no SKU is owned and a purchase ends not bought. Only a test's own call to
// setOwned can mark a SKU owned.
package com.android.vending.billing;

import java.util.HashSet;

public class InAppBillingService {
    static final HashSet<String> owned = new HashSet<>();

    public static boolean isOwned(String sku) { return owned.contains(sku); }

    /** The purchase never completes here. */
    public static boolean purchase(String sku) { return false; }

    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }
}

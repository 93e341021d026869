// Stand-in for the Play Billing library (not the real one): only what IAP calls, served by PlayStore.
package com.android.billingclient.api;

import java.util.List;

public final class PurchaseHistoryRecord {
    private final List<String> products;
    private final long purchaseTime;

    PurchaseHistoryRecord(List<String> products, long purchaseTime) {
        this.products = products;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() { return products; }

    public long getPurchaseTime() { return purchaseTime; }
}

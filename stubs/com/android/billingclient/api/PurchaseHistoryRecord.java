package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the billing library: a past purchase, b() = products, c() = purchase time.
 */
public class PurchaseHistoryRecord {
    private final Purchase purchase;

    PurchaseHistoryRecord(Purchase purchase) { this.purchase = purchase; }

    public List<String> b() { return Collections.singletonList(purchase.productId); }

    public long c() { return purchase.purchaseTime; }

    @Override
    public String toString() { return "PurchaseHistoryRecord. Json: " + purchase.a(); }
}

package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the billing library: a purchase the store reports as owned, under its shrunk
 * names: a() = original JSON, b() = order id, d() = products, e() = state (1 = purchased),
 * f() = purchase token, h() = acknowledged.
 */
public class Purchase {
    final String productId, productType, orderId, token;
    final long purchaseTime;
    boolean acknowledged;

    Purchase(String productId, String productType, String orderId, String token, long purchaseTime) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.token = token;
        this.purchaseTime = purchaseTime;
    }

    public String a() {
        return "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":" + purchaseTime
                + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\",\"acknowledged\":" + acknowledged + "}";
    }

    public String b() { return orderId; }

    public List<String> d() { return Collections.singletonList(productId); }

    public int e() { return 1; }

    public String f() { return token; }

    public boolean h() { return acknowledged; }

    @Override
    public String toString() { return "Purchase. Json: " + a(); }
}

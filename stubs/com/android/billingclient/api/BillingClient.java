package com.android.billingclient.api;

import android.app.Activity;

import java.util.List;

/**
 * Stand-in for the billing library's client, under the names that PurchaseActivity uses. The
 * store itself is a_2.
 */
public abstract class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
    }

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract BillingResult isFeatureSupported(String feature);
}

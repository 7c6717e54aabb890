/*
 * Answers each billing call from a static in-process list of owned purchases and a fixed
 * catalogue, posting most replies to the main thread, so no store service is bound.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the billing library's client under its shrunk name (a BillingClient), with the
 * store behind it. The store's catalogue holds the app's products; it answers unpaid: nothing is
 * owned, and a billing flow ends cancelled by the user (code 1). Only a test's own call to
 * addOwnedPurchase makes the store report a purchase as owned.
 * Setup, purchases and acknowledgements answer on the main thread; product details come from a
 * worker thread, as from the real service.
 */
public class a_2 extends BillingClient {
    private static final List<Purchase> owned = new ArrayList<>();

    private final i1.i_2 purchasesUpdatedListener;
    // 0 = disconnected, 2 = connected, 3 = closed
    private int connectionState = 0;

    private a_2(i1.i_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test hook: the store reports this product as bought by the user. */
    public static synchronized void addOwnedPurchase(String productId, String productType) {
        String token = UUID.randomUUID().toString();
        owned.add(new Purchase(productId, productType, "GPA." + token.substring(0, 8), token, System.currentTimeMillis()));
    }

    private static synchronized List<Purchase> ownedOfType(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned) {
            if (p.productType.equals(productType)) list.add(p);
        }
        return list;
    }

    private static synchronized Purchase ownedWithToken(String token) {
        for (Purchase p : owned) {
            if (p.token.equals(token)) return p;
        }
        return null;
    }

    private static List<ProductDetails> catalogue() {
        ProductDetails.PricingPhase year = new ProductDetails.PricingPhase("9,99 €", "P1Y", 0, 1);
        ProductDetails.PricingPhase month = new ProductDetails.PricingPhase("0,99 €", "P1M", 0, 1);
        ProductDetails.PricingPhase halfYear = new ProductDetails.PricingPhase("4,99 €", "P1Y", 0, 1);
        List<ProductDetails.SubscriptionOfferDetails> offers = Arrays.asList(
                new ProductDetails.SubscriptionOfferDetails("offre-annuelle", Collections.<String>emptyList(),
                        new ProductDetails.PricingPhases(Collections.singletonList(year))),
                new ProductDetails.SubscriptionOfferDetails("offre-mensuelle", Collections.<String>emptyList(),
                        new ProductDetails.PricingPhases(Collections.singletonList(month))),
                new ProductDetails.SubscriptionOfferDetails("offre-reduc50", Collections.singletonList("reduc50"),
                        new ProductDetails.PricingPhases(Collections.singletonList(halfYear))));
        return Arrays.asList(
                new ProductDetails("abonnement", "subs", "Abonnement Premium",
                        "Aucune publicité\nPartage des infractions en texte\nSans engagement", null, offers),
                new ProductDetails("no_pub", "inapp", "Suppression de la publicité",
                        "Retire définitivement la publicité", new ProductDetails.OneTimePurchaseOfferDetails("4,99 €"), null),
                new ProductDetails("don", "inapp", "Faire un don",
                        "Soutenir le développement de l'application", new ProductDetails.OneTimePurchaseOfferDetails("1,99 €"), null),
                new ProductDetails("avie", "inapp", "Version à vie",
                        "Toutes les options, pour toujours", new ProductDetails.OneTimePurchaseOfferDetails("14,99 €"), null));
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static Builder f(Context context) {
        return new Builder();
    }

    public static class Builder {
        private i1.i_2 listener;

        public Builder c(i1.i_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases enabled: nothing more to set in the stand-in. */
        public Builder b() {
            return this;
        }

        public a_2 a() {
            return new a_2(listener);
        }
    }

    /** Connection state. */
    public int c() {
        return connectionState;
    }

    /** Starts the connection to the store. */
    public void j(final i1.c_2 listener) {
        // Connects at once and always reports code 0, whereas the real client binds to the store
        // service and can report a failure.
        connectionState = 2;
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.a(new d_2(0, ""));
            }
        });
    }

    /** Purchase history of a product type. */
    public void h(final i1.j_2 params, final i1.g_2 listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : ownedOfType(params.productType)) records.add(new PurchaseHistoryRecord(p));
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.a(new d_2(0, ""), records);
            }
        });
    }

    /** Owned purchases of a product type. */
    public void i(final i1.k_2 params, final i1.h_2 listener) {
        final List<Purchase> list = ownedOfType(params.productType);
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.a(new d_2(0, ""), list);
            }
        });
    }

    /** Acknowledges an owned purchase. */
    public void a(i1.a_2 params, final i1.b_2 listener) {
        Purchase p = ownedWithToken(params.purchaseToken);
        if (p != null) p.acknowledged = true;
        final d_2 result = p != null ? new d_2(0, "") : new d_2(8, "Item not owned");
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.a(result);
            }
        });
    }

    /** Consumes an owned one-time purchase, which may then be bought again. */
    public void b(final i1.d_2 params, final i1.e_2 listener) {
        final d_2 result;
        synchronized (a_2.class) {
            Purchase p = ownedWithToken(params.purchaseToken);
            if (p != null && p.productType.equals("inapp")) {
                owned.remove(p);
                result = new d_2(0, "");
            } else {
                result = new d_2(8, "Item not owned");
            }
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                listener.a(result, params.purchaseToken);
            }
        });
    }

    @Override
    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        // Answers whatever the connection state is, whereas the real client returns service
        // disconnected and an empty list when it is not ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ProductDetails> found = new ArrayList<>();
                for (QueryProductDetailsParams.Product wanted : params.products) {
                    for (ProductDetails p : catalogue()) {
                        if (p.getProductId().equals(wanted.productId) && p.getProductType().equals(wanted.productType)) {
                            found.add(p);
                        }
                    }
                }
                listener.onProductDetailsResponse(new d_2(0, ""), found);
            }
        }, "billing-product-details").start();
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connectionState != 2) {
            return new d_2(-1, "Service disconnected");
        }
        // The activity and params are ignored and no purchase screen opens, unlike the real
        // client, so every flow ends cancelled.
        onMain(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.a(new d_2(1, "User canceled"), null);
            }
        });
        return new d_2(0, "");
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Reports every feature as supported, even when not connected, whereas the real client
        // answers per feature and reports disconnection when it is not ready.
        return new d_2(0, "");
    }
}

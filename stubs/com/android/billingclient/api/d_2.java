package com.android.billingclient.api;

/**
 * Stand-in for the billing library: BillingResult under its shrunk name, b() = response code,
 * a() = debug message.
 */
public class d_2 extends BillingResult {
    public d_2(int responseCode, String debugMessage) {
        super(responseCode, debugMessage);
    }

    public int b() {
        return getResponseCode();
    }

    public String a() {
        return getDebugMessage();
    }
}

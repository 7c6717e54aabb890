package i1;

/**
 * Stand-in for the billing library: the owned purchases listener, under its shrunk name.
 */
public interface h_2 {
    void a(com.android.billingclient.api.d_2 billingResult, java.util.List<com.android.billingclient.api.Purchase> purchases);
}

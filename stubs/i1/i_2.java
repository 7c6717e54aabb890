package i1;

/**
 * Stand-in for the billing library: the purchases updated listener, under its shrunk name.
 */
public interface i_2 {
    void a(com.android.billingclient.api.d_2 billingResult, java.util.List<com.android.billingclient.api.Purchase> purchases);
}

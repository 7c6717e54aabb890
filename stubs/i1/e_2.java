package i1;

/**
 * Stand-in for the billing library: the consume listener, under its shrunk name.
 */
public interface e_2 {
    void a(com.android.billingclient.api.d_2 billingResult, String purchaseToken);
}

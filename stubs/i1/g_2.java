package i1;

/**
 * Stand-in for the billing library: the purchase history listener, under its shrunk name.
 */
public interface g_2 {
    void a(com.android.billingclient.api.d_2 billingResult, java.util.List<com.android.billingclient.api.PurchaseHistoryRecord> records);
}

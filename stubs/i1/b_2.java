package i1;

/**
 * Stand-in for the billing library: the acknowledge listener, under its shrunk name.
 */
public interface b_2 {
    void a(com.android.billingclient.api.d_2 billingResult);
}

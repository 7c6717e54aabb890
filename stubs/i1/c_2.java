package i1;

/**
 * Stand-in for the billing library: the connection state listener: a() set-up finished, b() disconnected, under its shrunk name.
 */
public interface c_2 {
    void a(com.android.billingclient.api.d_2 billingResult);

    void b();
}

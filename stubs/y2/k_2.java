package y2;

/**
 * Stand-in for the ad SDK's full screen content callback, under its shrunk name: a() clicked,
 * b() dismissed, c(error) failed to show, d() impression, e() shown.
 */
public class k_2 {
    public void a() {
    }

    public void b() {
    }

    public void c(a_2 adError) {
    }

    public void d() {
    }

    public void e() {
    }
}

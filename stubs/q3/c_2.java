package q3;

/**
 * Stand-in for the ad SDK's rewarded ad load callback, under its shrunk name: a(error) failed,
 * b(ad) loaded.
 */
public abstract class c_2 {
    public void a(y2.l_2 loadAdError) {
    }

    public void b(b_2 rewardedAd) {
    }
}

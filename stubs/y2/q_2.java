package y2;

/**
 * Stand-in for the ad SDK's reward listener, under its shrunk name.
 */
public interface q_2 {
    void a(q3.a_2 rewardItem);
}

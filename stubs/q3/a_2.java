package q3;

/**
 * Stand-in for the ad SDK's reward item, under its shrunk name.
 */
public class a_2 {
    public final int amount;
    public final String type;

    public a_2(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }
}

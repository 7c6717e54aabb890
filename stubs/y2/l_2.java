package y2;

/**
 * Stand-in for the ad SDK's load error, under its shrunk name.
 */
public class l_2 extends a_2 {
    public l_2(int code, String message) {
        super(code, message);
    }
}

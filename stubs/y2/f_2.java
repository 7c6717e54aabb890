package y2;

/**
 * Stand-in for the ad SDK's ad request, under its shrunk name; f_2.a_2 is its builder, c() builds.
 */
public class f_2 {
    public static class a_2 {
        public f_2 c() {
            return new f_2();
        }
    }
}

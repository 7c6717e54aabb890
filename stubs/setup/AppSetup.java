package setup;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's start, called before the first banner loads. The stand-in ads of
 * this build need no set-up.
 */
public class AppSetup {
    public static void init(Activity activity) {
    }
}

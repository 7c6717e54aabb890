package startup;

import android.content.Context;

/**
 * Stand-in for the start-up hook of a library that the app's files do not name; that library is
 * not part of this build, so there is nothing for it to set up.
 */
public class AppStartup {
    public static void install(Context context) {
    }
}

package utils;

import android.app.Activity;

/**
 * Stand-in for the launch hook of a library that the app's files do not name; that library is
 * not part of this build, so there is nothing for it to do at launch.
 */
public class LaunchTasks {
    public static void run(Activity activity) {
    }
}

package fr.evvator.stopinfraction;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: the launcher's intent opens the splash
 * screen, and the device goes on until the app is quiet, printing each screen, dialog and toast.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host(System.out);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            host.launch(launcher);
            host.show(host.top());
        } finally {
            host.stop();
        }
    }
}

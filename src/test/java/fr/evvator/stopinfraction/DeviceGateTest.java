/*
 * Checks the splash screen's device gate by replacing the root check and the ad-blocker check with
 * shadows whose answers come from static flags. The test sets those flags just before each launch.
 * Only the two together keep the splash screen with an incompatibility dialog, while either one
 * alone lets the main screen open.
 */
package fr.evvator.stopinfraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import security.DeviceChecks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device as the checks would find it: an su binary, an ad-blocking hosts file. */
@Config(shadows = {DeviceGateTest.Rooted.class, DeviceGateTest.BlockingHosts.class})
public class DeviceGateTest extends AppFixture {
    @Implements(DeviceChecks.class)
    public static class Rooted {
        /**
         * Static, because the shadowed method is static; launch sets it before each start, so no
         * file lookup takes place.
         */
        static boolean rooted;

        @Implementation
        public static boolean isRooted() {
            return rooted;
        }
    }

    @Implements(AdHelper.class)
    public static class BlockingHosts {
        static boolean blocking;

        @Implementation
        public static boolean isAdBlockerActive() {
            return blocking;
        }
    }

    Activity launch(boolean rooted, boolean blocking) {
        // Both flags are set before the launch, since the splash screen runs its checks while
        // starting.
        Rooted.rooted = rooted;
        BlockingHosts.blocking = blocking;
        return host.launch(new Intent(app, ActivitySplashscreen.class));
    }

    @Test
    public void aRootedDeviceThatBlocksAdsIsStopped() {
        assertTrue(launch(true, true) instanceof ActivitySplashscreen);
        AlertDialog d = dialog();
        assertEquals("INCOMPATIBILITE:", shadowOf(d).getTitle().toString());
        assertTrue(d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void eitherCheckAlonePasses() {
        assertTrue(launch(true, false) instanceof MainSearchableDictionary);
        // With ad blocking alone, the main screen opens but its banner load still warns of the
        // blocker, as the toast below shows.
        assertTrue(launch(false, true) instanceof MainSearchableDictionary);
        // The banner's load warns of the ad blocker (in English: the test's locale is en-US).
        assertTrue(ShadowToast.showedToast("No Ad-Block: Please remove this alert & support developper by buying this app !"));
    }
}

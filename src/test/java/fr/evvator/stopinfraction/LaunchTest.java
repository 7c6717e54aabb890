/*
 * Follows the launcher intent through the splash screen online, offline with an empty database,
 * and offline with entries. The "no_network" preference counts the launches made without network.
 */
package fr.evvator.stopinfraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppFixture {
    Intent launcher() {
        // Restricting the launcher intent to the app's package resolves it to the app's own
        // launcher activity, the splash screen.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    @Test
    public void onlineLaunchShowsVersionThenMainScreenWithItsIndex() {
        // open returns the splash screen before any pumping; pump then lets it pass to the main
        // screen.
        Activity splash = host.open(launcher());
        assertTrue(splash instanceof ActivitySplashscreen);
        assertEquals("Version 1.0", text(splash, R.id.version));
        host.pump();
        Activity main = host.top();
        assertTrue(main instanceof MainSearchableDictionary);
        assertEquals("Index: (11 mots clés)", text(main, R.id.text));
        assertEquals("13 infractions", main.getActionBar().getSubtitle());
        // An online launch resets the offline counter to 0.
        assertEquals(0, prefs.getInt("no_network", -1));
    }

    @Test
    public void offlineWithEmptyDatabaseAsksForInternet() {
        offline();
        Activity splash = host.launch(launcher());
        assertEquals("Aucune connexion réseau !", ShadowToast.getTextOfLatestToast());
        AlertDialog d = dialog();
        assertEquals("Internet requis:", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        // Each offline launch adds one to the counter, so the first launch and the retry from the
        // positive button make 2; the negative button then finishes the retried screen.
        assertEquals(2, prefs.getInt("no_network", 0));
        Activity retried = host.top();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(retried.isFinishing());

        host.launch(launcher());
        // In the same dialog, the neutral button goes on to the main screen even though the device
        // is offline.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.pump();
        assertTrue(host.top() instanceof MainSearchableDictionary);
    }

    @Test
    public void offlineLaunchesPassUntilTheEighthForANonPremiumUser() {
        // One inserted row makes the database non-empty, so the offline launch reaches the counter
        // rule instead of the internet dialog.
        InfractionDictionary.DatabaseHelper.insertInfraction("1", "Stationnement gênant", "R.417-10 C.R.", "C2.B", "", "", "Stationnement", "", "", "", "2024-01-01", "1");
        offline();
        prefs.edit().putInt("no_network", 6).commit();
        assertTrue(host.launch(launcher()) instanceof MainSearchableDictionary);
        // Trace: 6 becomes 7 and passes, the next launch reaches 8 and is stopped, and a premium
        // user at 9 passes again.
        assertEquals(7, prefs.getInt("no_network", 0));

        Activity splash = host.launch(launcher());
        assertTrue(splash instanceof ActivitySplashscreen);
        AlertDialog d = dialog();
        assertEquals("Délai sans internet trop long:", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(splash.isFinishing());

        premiumNow(app);
        assertTrue(host.launch(launcher()) instanceof MainSearchableDictionary);
        assertEquals(9, prefs.getInt("no_network", 0));
    }
}

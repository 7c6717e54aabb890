/*
 * Covers the paid side of the app: the settings summaries and their click actions, and the
 * purchase screen, which turns store products into buttons. It also checks that premium comes from
 * a recent rewarded ad or from an owned purchase found when the main screen connects. The last
 * tests cover when the banner shows, and how the installer origin sets the alert and the push
 * topic. Premium state sits in the "Rsp974" preferences, which premiumNow and several tests write
 * directly.
 */
package fr.evvator.stopinfraction;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.billingclient.api.a_2;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppFixture {
    @Test
    public void theSettingsShowTheirSummariesAndActions() {
        // main() runs first so that fcmToken, cleared by the fixture, is filled in; its summary
        // must equal that static, which is 48 characters long.
        main();
        prefs.edit().putString("fav", "101,108,").commit();
        PreferenceActivity s = settings();
        assertEquals("Paramètres", s.getActionBar().getSubtitle());
        assertEquals("Version 1.0 (build 1)", s.findPreference("version").getSummary());
        assertEquals("(2): 101,108,", s.findPreference("favo").getSummary());
        assertEquals(MainSearchableDictionary.fcmToken, s.findPreference("firebase").getSummary());
        assertEquals(48, MainSearchableDictionary.fcmToken.length());
        assertEquals("https://app.example", s.findPreference("web").getSummary());
        for (String read : new String[]{"tts", "tts_pitch", "tts_pause", "force_pub"}) {
            // These keys must be persistent so that their values are saved to the preferences.
            assertTrue(read, s.findPreference(read).isPersistent());
        }

        click(s, "about");
        assertEquals("A propos:", shadowOf(dialog()).getTitle().toString());
        click(s, "cgu");
        assertEquals("Conditions d'utilisation", shadowOf(dialog()).getTitle().toString());
        click(s, "share");
        assertTrue(lastExternal().getStringExtra(Intent.EXTRA_TEXT).contains("id=fr.evvator.stopinfraction"));
        click(s, "web");
        assertEquals(Uri.parse("https://app.example"), lastExternal().getData());
        click(s, "delFav");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the deletion removes the "fav" key entirely rather than leaving it empty.
        assertFalse(prefs.contains("fav"));
        assertEquals("Liste de favoris correctement effacée !", ShadowToast.getTextOfLatestToast());
        click(s, "payant");
        host.pump();
        assertTrue(host.top() instanceof PurchaseActivity);
    }

    /** The purchase buttons' texts, once the store has answered. */
    List<String> products(PurchaseActivity p, int expected) {
        LinearLayout frame = p.findViewById(R.id.buyframe);
        // Buttons appear only once the store answers, so the loop pumps until at least the
        // expected count; the assert fails if that count is never reached.
        assertTrue(host.pumpUntil(() -> frame.getChildCount() >= expected));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) texts.add(((Button) frame.getChildAt(i)).getText().toString());
        return texts;
    }

    PurchaseActivity purchases() {
        // The main screen is opened first, so the first download is done before the purchase
        // screen starts.
        main();
        return (PurchaseActivity) host.launch(new Intent(app, PurchaseActivity.class));
    }

    @Test
    public void theStoreProductsBecomeButtonsAndABuyEndsUnpaid() {
        PurchaseActivity p = purchases();
        List<String> texts = products(p, 5);
        assertEquals(5, texts.size());
        assertTrue(texts.contains("Suppression de la publicité:\n\nRetire définitivement la publicité\n\n🛒 Payer 4,99 € 💳"));
        assertTrue(texts.contains("Abonnement Premium:\n\nAucune publicité\nPartage des infractions en texte\nSans engagement\n\n🛒 Payer l'abonnement 0,99 € 💳\nPour 1 mois - Abonnement renouvelable automatiquement."));
        assertTrue(texts.stream().anyMatch(t -> t.contains("Payer l'abonnement 9,99 €") && t.endsWith("Pour 1 an - Abonnement renouvelable automatiquement.")));
        assertTrue(texts.stream().anyMatch(t -> t.contains("Faire un don")));
        assertTrue(texts.stream().anyMatch(t -> t.contains("Version à vie")));
        assertFalse(text(p, R.id.buyinfo).contains("Une connexion Internet est requise"));

        ((LinearLayout) p.findViewById(R.id.buyframe)).getChildAt(0).performClick();
        // idle lets the purchase result arrive; the buy ends cancelled, with a toast, and leaves
        // the user without premium.
        idle();
        assertEquals("Achat annulé: quel dommage \uD83D\uDE25", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingHelper.isPremium(app));
    }

    @Test
    public void aNoPubOwnerAlsoSeesTheReducedOfferAndOfflineTheNotice() {
        // The bill_no_pub flag adds a sixth, reduced-price offer, and offline the buttons still
        // appear, with the internet notice added to buyinfo.
        app.getSharedPreferences("Rsp974", 0).edit().putBoolean("bill_no_pub", true).commit();
        offline();
        PurchaseActivity p = purchases();
        List<String> texts = products(p, 6);
        assertTrue(texts.stream().anyMatch(t -> t.contains("Tarif réservé exclusivement aux utilisateurs historiques") && t.contains("4,99 €")));
        assertTrue(text(p, R.id.buyinfo).endsWith("\nUne connexion Internet est requise pour pouvoir acheter !"));
    }

    @Test
    public void aRewardedAdMakesTheUserPremiumForAWeek() {
        PurchaseActivity p = purchases();
        assertFalse(BillingHelper.isPremium(app));
        p.findViewById(R.id.showPubReward).performClick();
        idle();
        assertEquals("Félicitations, votre récompense a été accordée !", ShadowToast.getTextOfLatestToast());
        assertTrue(BillingHelper.isPremium(app));
        // A reward dated 8 days ago no longer counts, so the premium from the ad lasts less than 8
        // days.
        app.getSharedPreferences("Rsp974", 0).edit().putLong("lastReward", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        assertFalse(BillingHelper.isPremium(app));
    }

    @Test
    public void ownedPurchasesAreRestoredWhenTheMainScreenConnectsAndMakeTheUserPremium() {
        // The owned no_pub purchase is registered before main(), so the main screen's connection
        // finds it, records it and grants premium.
        a_2.addOwnedPurchase("no_pub", "inapp");
        main();
        assertTrue(BillingHelper.isProductPurchased(app, "no_pub"));
        assertTrue(BillingHelper.isPremium(app));
    }

    @Test
    public void theBannerShowsForANonPremiumUserOrWithForcePub() {
        MainSearchableDictionary main = main();
        assertEquals(View.VISIBLE, main.findViewById(R.id.admobBanner).getVisibility());
        type(main, "tabac");
        // Premium is set after the main screen is shown, so the change is checked on a newly
        // opened details screen, where the banner is gone.
        premiumNow(app);
        assertEquals(View.GONE, tapRow(main, 0).findViewById(R.id.admobBanner).getVisibility());
        host.top().finish();
        // force_pub brings the banner back even for a premium user.
        prefs.edit().putBoolean("force_pub", true).commit();
        assertEquals(View.VISIBLE, tapRow(main, 0).findViewById(R.id.admobBanner).getVisibility());
    }

    @Test
    public void theStoreOriginDecidesTheAlertAndThePushTopic() {
        main();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("installed_hors_Google"));
        assertTrue(shownDialog("Infractions").startsWith("Cette application ne semble pas provenir du Google Play Store."));
        host.top().finish();
        host.pump();
        // Once the installer package is set to the store's, the next main screen no longer has the
        // topic in the subscribed set.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        main();
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("installed_hors_Google"));
    }
}

/*
 * Drives the infraction details screen on the fixture's host, opening an entry either through a
 * search and a tapped row or directly by its content Uri. The tests then read back the texts,
 * background colour, icon and visibility of the views that the entry fills. Further tests page
 * through a two-result search with the buttons and with flings, and toggle the star, which edits
 * the comma-terminated id list in the "fav" preference. Others drive the share dialog, the menu
 * items and the title link, catching what each one sends to another app through lastExternal.
 */
package fr.evvator.stopinfraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailsTest extends AppFixture {
    /** Opens the details of the entry with this id, as a chosen suggestion does. */
    DetailsInfractionActivity entry(String id) {
        // entryUri reads the table, so it needs rows; when the table is empty, launching the main
        // screen first waits for the first download, and later calls in the same test skip it.
        if (InfractionDictionary.DatabaseHelper.countEntries() == 0) main();
        // The entry's content Uri as the intent data is how a chosen suggestion reaches the
        // details screen, and the activity host.launch returns is cast to the details type.
        return (DetailsInfractionActivity) host.launch(new Intent(app, DetailsInfractionActivity.class).setData(entryUri(id)));
    }

    static int background(Activity a) {
        // The cast holds only while the parent's background is a plain ColorDrawable; getColor
        // gives an ARGB int, so it compares directly with constants such as Color.GREEN.
        return ((ColorDrawable) a.findViewById(R.id.parent).getBackground()).getColor();
    }

    static int visibility(Activity a, int id) {
        // Returns VISIBLE, INVISIBLE or GONE, which the tests tell apart: the unused second NATINF
        // view stays INVISIBLE while absent sections are GONE.
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void detailsShowTheEntryWithItsFineColourIconAndWarning() {
        // details() taps row 0, so this query is expected to match the one entry checked below.
        DetailsInfractionActivity d = details("passage réservé");
        assertEquals("Art. R.417-11 Code de la Route", text(d, R.id.word));
        assertEquals("Stationnement très gênant d'un véhicule sur un passage réservé aux piétons", text(d, R.id.definition));
        assertEquals("35522", text(d, R.id.natinf));
        // With one NATINF code, the second code view keeps its space but is hidden.
        assertEquals(View.INVISIBLE, visibility(d, R.id.natinf2));
        assertEquals("PVe ou Timbre-amende vert\nCas 4", text(d, R.id.repression));
        assertEquals("Amende forfaitaire: 135€\nA payer sous 45 jours ouvrables sous peine de majoration.", text(d, R.id.paiement));
        assertEquals(Color.GREEN, background(d));
        assertEquals(R.drawable.ic_stationnement, shadowOf(((android.widget.ImageView) d.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertTrue(text(d, R.id.avis).startsWith("⚠ Des instructions locales"));
        assertEquals("Mise en fourrière possible", text(d, R.id.compl));
        assertEquals(View.GONE, visibility(d, R.id.nb));
        // The view tagged "nb" inside mainView is a second note view, separate from R.id.nb, and
        // both are hidden for this entry.
        assertEquals(View.GONE, d.findViewById(R.id.mainView).findViewWithTag("nb").getVisibility());
        // One search result leaves nothing to page through, so the pagination bar is gone.
        assertEquals(View.GONE, visibility(d, R.id.pagination));
    }

    @Test
    public void theFineFollowsTheClassStampBisAfdAndFps() {
        // Each entry is opened by id without a search, one per fine rule: the pedestrian case, the
        // class amounts, 2bis with 15 days to pay, the fifth class, the délictuelle fines, the FPS
        // and an entry with no payment section.
        DetailsInfractionActivity d = entry("109");
        assertEquals("PVe ou Timbre-amende vert\nCas piéton", text(d, R.id.repression));
        assertTrue(text(d, R.id.paiement).startsWith("Amende forfaitaire: 4€"));
        assertTrue(text(entry("112"), R.id.paiement).startsWith("Amende forfaitaire: 17€"));
        d = entry("113");
        assertTrue(text(d, R.id.paiement).startsWith("Amende forfaitaire: 35€"));
        // Entry 113, at 35€, has a white background, while the 135€ entry in the test above has a
        // green one.
        assertEquals(Color.WHITE, background(d));
        d = entry("110");
        assertEquals("PVe ou Timbre-amende blanc\nCas 2bis", text(d, R.id.repression));
        assertEquals("Amende forfaitaire: 22€\nA payer sous 15 jours ouvrables.", text(d, R.id.paiement));
        d = entry("103");
        assertEquals(Color.YELLOW, background(d));
        assertTrue(text(d, R.id.paiement).startsWith("Amende forfaitaire: 68€\nA payer sous 45 jours"));
        assertTrue(text(d, R.id.paiement).endsWith("relevées par radar automatique."));
        // Entry 103 carries two NATINF codes, so each view gets a label, "à la volée" for natinf2
        // and interception for natinf, and the nb view becomes visible.
        assertEquals("Si \"à la volée\":\n11300", text(d, R.id.natinf2));
        assertEquals("Si interception:\n11303", text(d, R.id.natinf));
        assertEquals(View.VISIBLE, visibility(d, R.id.nb));
        d = entry("104");
        assertEquals("PVe ou Timbre-amende\n5e classe", text(d, R.id.repression));
        // 0xFFCCCCCC is opaque light grey, the background shown with the fifth-class repression
        // text.
        assertEquals(0xFFCCCCCC, background(d));
        d = entry("106");
        assertEquals("Amende Forfaitaire Délictuelle", text(d, R.id.repression));
        // The délictuelle fine lists its base, minorée and majorée amounts, and this entry has no
        // icon, so its image view is gone.
        assertTrue(text(d, R.id.paiement).startsWith("Amende: 200€ (150€ minorée, 400€ majorée)"));
        assertEquals(View.GONE, visibility(d, R.id.img));
        assertTrue(text(entry("107"), R.id.paiement).startsWith("Amende: 800€"));
        assertTrue(text(entry("102"), R.id.paiement).startsWith("Forfait Post-Stationnement (FPS)"));
        d = entry("105");
        assertTrue(text(d, R.id.avis).startsWith("⚠️ Avisez systématiquement"));
        // Entry 105 has a payment view that is gone, alongside a warning that starts differently
        // from the parking one.
        assertEquals(View.GONE, visibility(d, R.id.paiement));
    }

    @Test
    public void resultsArePagedWithTheButtonsAndBySwiping() {
        MainSearchableDictionary main = main();
        type(main, "vitesse");
        DetailsInfractionActivity d = (DetailsInfractionActivity) tapRow(main, 0);
        // "vitesse" finds two entries, so the first page reads 1/2 with prev disabled, and the
        // second reads 2/2 with next disabled.
        assertEquals("1/2", text(d, R.id.page));
        assertTrue(!d.findViewById(R.id.prev).isEnabled());
        String first = text(d, R.id.definition);
        d.findViewById(R.id.next).performClick();
        assertEquals("2/2", text(d, R.id.page));
        assertTrue(!d.findViewById(R.id.next).isEnabled());
        d.findViewById(R.id.prev).performClick();
        assertEquals(first, text(d, R.id.definition));

        // SwipeListener is an inner class, so it is built on the activity d, and its onFling is
        // called directly with hand-made events instead of dispatched touches.
        DetailsInfractionActivity.SwipeListener swipe = d.new SwipeListener();
        long t = SystemClock.uptimeMillis();
        // The down event is at x=400; left ends at x=100, a 300-pixel move leftwards, while
        // shortLeft ends at x=300, only 100 pixels.
        MotionEvent right = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0);
        MotionEvent left = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 120, 0);
        MotionEvent shortLeft = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 120, 0);
        // Despite a velocity of -1000, the 100-pixel fling leaves the page at 1/2, so the required
        // distance lies above 100 and at most 300 pixels.
        swipe.onFling(right, shortLeft, -1000, 0);
        assertEquals("1/2", text(d, R.id.page));
        swipe.onFling(right, left, -1000, 0);
        assertEquals("2/2", text(d, R.id.page));
        // Swapping the events gives a 300-pixel move rightwards with positive velocity, which goes
        // back a page.
        swipe.onFling(left, right, 1000, 0);
        assertEquals("1/2", text(d, R.id.page));
    }

    @Test
    public void theStarTogglesTheEntryAsAWholeId() {
        // The preset id 1101 contains "101" as a substring, so the toggle must match whole ids:
        // the star starts empty, then adding gives "1101,101," and removing leaves "1101,".
        prefs.edit().putString("fav", "1101,").commit();
        DetailsInfractionActivity d = entry("101");
        ImageButton star = d.findViewById(R.id.fav_button);
        assertEquals(R.drawable.ic_action_nolike, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals("1101,101,", prefs.getString("fav", ""));
        assertEquals("Ajouté à vos favoris !", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_action_like, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals("1101,", prefs.getString("fav", ""));
        assertEquals("Retiré de vos favoris !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMenuListsFavouritesAndWarnsOfMissingOnes() {
        MainSearchableDictionary main = main();
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.fav));
        // With no favourites, the menu item only shows a toast, and the main screen keeps its
        // index text.
        assertEquals("Aucune infraction actuellement ajoutée aux favoris !", ShadowToast.getTextOfLatestToast());
        assertEquals(0, InfractionDictionary.queryFavorites(new String[0]).getCount());
        assertTrue(text(main, R.id.text).startsWith("Index: "));

        // Id 999 matches no entry, so the list holds one row, the subtitle counts one favourite,
        // and the toast reports one missing id.
        prefs.edit().putString("fav", "108,999,").commit();
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.fav));
        ListView list = main.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("1 favori", main.getActionBar().getSubtitle());
        assertEquals("1 infraction(s) favorite(s) n'existe(nt) plus !", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        host.pump();
        assertEquals("Fumer dans un lieu affecté à un usage collectif", text(host.top(), R.id.definition));
    }

    @Test
    public void shareSendsTheScreenshotOrForPremiumTheText() throws Exception {
        DetailsInfractionActivity d = entry("108");
        // The window is given focus before sharing, as a screen already shown would have.
        d.onWindowFocusChanged(true);
        d.dialogShare(null);
        AlertDialog choice = dialog();
        assertEquals("Image", choice.getListView().getAdapter().getItem(0));
        shadowOf(choice).clickOnItem(0);
        Intent image = lastExternal();
        assertEquals("image/jpeg", image.getType());
        Uri shot = image.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is shared as a JPEG through the file provider's content Uri, and its
        // first two bytes, 0xFF and 0xD8, are the JPEG start-of-image marker.
        assertEquals("content://fr.evvator.stopinfraction.fileprovider/files/stopinfractions.jpg", shot.toString());
        try (InputStream in = app.getContentResolver().openInputStream(shot)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }

        d.dialogShare(null);
        shadowOf(dialog()).clickOnItem(1);
        // Without premium, the text choice shows a toast and still sends an intent with an image
        // stream.
        assertEquals("Version PRO uniquement !", ShadowToast.getTextOfLatestToast());
        assertTrue(lastExternal().hasExtra(Intent.EXTRA_STREAM));

        // premiumNow stores the current time as lastReward, which makes the text choice send the
        // entry as text.
        premiumNow(app);
        d.dialogShare(null);
        shadowOf(dialog()).clickOnItem(1);
        String text = lastExternal().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Fumer dans un lieu affecté à un usage collectif\n\n"));
        assertTrue(text.contains("PVe ou Timbre-amende vert\nCas 3"));
    }

    @Test
    public void theMenuReportsAnErrorSearchesLegimobileAndTheTitleOpensTheUrl() {
        DetailsInfractionActivity d = entry("101");
        d.onOptionsItemSelected(new RoboMenuItem(R.id.error));
        Intent mail = lastExternal();
        // The error report mail has the entry's NATINF code in its subject, and its body ends with
        // the version line and the push token.
        assertEquals("Infractions: ERREUR 35522", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\r\nv.1.0 (1)\r\nF:" + MainSearchableDictionary.fcmToken));
        d.onOptionsItemSelected(new RoboMenuItem(R.id.legi));
        // The law search item sends the article reference URL-encoded in the query.
        assertTrue(lastExternal().getData().toString().startsWith("http://legimobile.fr/search?q=Art.%20R.417-11"));
        d.findViewById(R.id.word).performClick();
        assertEquals("https://www.legifrance.gouv.fr/codes/article_lc/LEGIARTI000041383412", lastExternal().getDataString());
        entry("108").findViewById(R.id.word).performClick();
        // Tapping the title of entry 108 sends a web search instead of opening an article page.
        assertEquals(Intent.ACTION_WEB_SEARCH, lastExternal().getAction());
    }

    @Test
    public void aFavouriteOrASuggestionOpensItselfAfterASearch() {
        MainSearchableDictionary main = main();
        type(main, "vitesse");
        // A search result is opened and closed first, so the favourites list below must replace
        // the earlier results: row 0 opens favourite 108, and paging counts the two favourites.
        tapRow(main, 1).finish();
        host.pump();
        prefs.edit().putString("fav", "108,112,").commit();
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.fav));
        Activity d = tapRow(main, 0);
        assertEquals("Fumer dans un lieu affecté à un usage collectif", text(d, R.id.definition));
        assertEquals("1/2", text(d, R.id.page));
        d.finish();
        host.pump();
        // An ACTION_VIEW with an entry Uri sent to the main screen opens that entry directly, as a
        // chosen suggestion does.
        d = host.launch(new Intent(Intent.ACTION_VIEW, entryUri("109")).setClass(app, MainSearchableDictionary.class));
        assertEquals("Piéton: traversée de la chaussée hors d'un passage prévu à son intention", text(d, R.id.definition));
    }

    @Test
    public void pagingShowsTheWarningOfTheEntryOnScreen() {
        MainSearchableDictionary main = main();
        type(main, "stationnement");
        DetailsInfractionActivity d = (DetailsInfractionActivity) tapRow(main, 0);
        assertTrue(text(d, R.id.avis).startsWith("⚠ Des instructions locales"));
        d.findViewById(R.id.next).performClick();
        assertTrue(text(d, R.id.paiement).startsWith("Forfait Post-Stationnement (FPS)"));
        // Paging to the FPS entry empties the warning view instead of keeping the first entry's
        // warning.
        assertEquals("", text(d, R.id.avis));
    }

    @Test
    public void theSharedImageIsTheEntryOnScreen() throws Exception {
        MainSearchableDictionary main = main();
        type(main, "vitesse");
        DetailsInfractionActivity d = (DetailsInfractionActivity) tapRow(main, 0);
        d.onWindowFocusChanged(true);
        // The image is shared from the second page, so its colour must come from the entry on
        // screen.
        d.findViewById(R.id.next).performClick();
        d.dialogShare(null);
        shadowOf(dialog()).clickOnItem(0);
        Uri shot = lastExternal().getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(shot)) {
            BufferedImage image = ImageIO.read(in);
            int pixel = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
            // Shifts 0, 8 and 16 compare the blue, green and red channels of the centre pixel with
            // the background, and a tolerance under 16 absorbs JPEG loss.
            for (int shift = 0; shift < 24; shift += 8) {
                assertTrue(Math.abs((pixel >> shift & 0xFF) - (background(d) >> shift & 0xFF)) < 16);
            }
        }
    }

    /**
     * Picks the text choice and returns the next external intent's text; this is only text once
     * premium is set, since otherwise the image is sent.
     */
    String sharedText(DetailsInfractionActivity d) {
        d.dialogShare(null);
        shadowOf(dialog()).clickOnItem(1);
        return lastExternal().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void eachTextShareSendsTheEntryOnScreenOnce() {
        premiumNow(app);
        MainSearchableDictionary main = main();
        type(main, "vitesse");
        DetailsInfractionActivity d = (DetailsInfractionActivity) tapRow(main, 0);
        String first = text(d, R.id.definition);
        sharedText(d);
        String text = sharedText(d);
        // On the second share, the first definition appears exactly once (first index equals last
        // index), so shares do not pile up; after paging, only the new entry is sent.
        assertEquals(text.indexOf(first), text.lastIndexOf(first));
        d.findViewById(R.id.next).performClick();
        text = sharedText(d);
        assertTrue(text.contains(text(d, R.id.definition)) && !text.contains(first));
    }
}

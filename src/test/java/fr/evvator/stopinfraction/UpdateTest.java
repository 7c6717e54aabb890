/*
 * Covers the download of the infraction list from the export server, whose message comes from
 * serverArgs, and what surrounds it: the settings that force or reset it, the update broadcast's
 * timing rules, the row rules of the database helper, progress sent to the main screen and the
 * content provider's Uris. The static DatabaseHelper calls read the database that the screens
 * fill, so counts taken after main() reflect the download. A few tests start no screen at all and
 * use the database and the receiver directly.
 */
package fr.evvator.stopinfraction;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppFixture {
    /**
     * Milliseconds in an hour; the L suffix keeps products such as 9 * HOUR in long arithmetic.
     */
    static final long HOUR = 3600 * 1000L;

    @Override
    String[] serverArgs() {
        // Handed to Host's server as its extra argument; the dialog below must show it.
        return new String[]{"Nouvelle version disponible"};
    }

    @Test
    public void openingTheMainScreenDownloadsTheListAndReportsIt() {
        MainSearchableDictionary main = main();
        // 13 rows are downloaded, while the index shows 11 themes, so several rows share a theme.
        assertEquals(13, InfractionDictionary.DatabaseHelper.countEntries());
        assertTrue(ShadowToast.showedToast("13 infractions ont été mises à jour"));
        AlertDialog alert = dialog();
        assertEquals("Nouvelle version disponible", message(alert));
        assertEquals("Index: (11 mots clés)", text(main, R.id.text));
        assertEquals(View.GONE, main.findViewById(R.id.info).getVisibility());

        // Size in ko is the byte length over 1000, rounded: 2499 bytes give 2.499, so 2.
        long kb = Math.round(new File("stubs/export.tsv").length() / 1000.0);
        String lastNb = "13 infractions téléchargées (" + kb + " ko)";
        assertEquals(lastNb, prefs.getString("lastNb", ""));
        // The settings summary ends with the same count line, on a line of its own.
        assertTrue(settings().findPreference("maj").getSummary().toString().endsWith("\n" + lastNb));
    }

    @Test
    public void tenTapsOnMajForceADownloadOfOnlyNewerRows() {
        main();
        PreferenceActivity settings = settings();
        // Nine taps only record a check in lastCheckUpdate.
        for (int i = 0; i < 9; i++) click(settings, "maj");
        assertTrue(prefs.contains("lastCheckUpdate"));
        // The tenth tap forces a download and closes the settings screen.
        click(settings, "maj");
        assertTrue(settings.isFinishing());
        host.pump();
        // LastRecord held the newest "maj": the server had nothing later.
        assertEquals("0 infractions téléchargées (0 ko)", prefs.getString("lastNb", ""));
        assertTrue(prefs.contains("lastCheckUpdate"));
        assertEquals(13, InfractionDictionary.DatabaseHelper.countEntries());
    }

    @Test
    public void razEmptiesTheDatabaseAfterConfirmation() {
        main();
        click(settings(), "raz");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() lets the work started by the confirmation finish before the rows are counted.
        idle();
        assertEquals(0, InfractionDictionary.DatabaseHelper.countEntries());
    }

    /**
     * Delivers the update broadcast with the last check `age` ago, to a new receiver as Android
     * does (Robolectric keeps one); true when a download is asked for.
     */
    boolean broadcastAsksForDownload(long age) {
        // The last check is moved back by age milliseconds.
        prefs.edit().putLong("lastCheckUpdate", System.currentTimeMillis() - age).commit();
        new ReceiverForUpdates().onReceive(app, new Intent(app, ReceiverForUpdates.class));
        Intent started = shadowOf(app).getNextStartedService();
        // Only a start of DownloadService counts; with nothing started the result is false.
        return started != null && DownloadService.class.getName().equals(started.getComponent().getClassName());
    }

    @Test
    public void downloadIsAskedForByAnEmptyDatabaseOrAnExpiredInterval() {
        // An age of 0 still asks for a download, because the database is empty.
        assertTrue("empty database", broadcastAsksForDownload(0));
        // One row makes the database non-empty, so from here on only the interval decides.
        InfractionDictionary.DatabaseHelper.insertInfraction("1", "Stationnement gênant", "R.417-10 C.R.", "C2.B", "", "", "Stationnement", "", "", "", "2024-01-01", "1");
        // Five hours exceed a 4 h interval for a non-premium user.
        assertTrue("4 h for a non-premium user", broadcastAsksForDownload(5 * HOUR));
        for (int i = 0; i < 5; i++) {
            // Repeated 3 h broadcasts keep refusing, so the interval does not drift from one
            // broadcast to the next.
            assertFalse("the interval stays 4 h, broadcast " + i, broadcastAsksForDownload(3 * HOUR));
        }
        // Premium raises the interval to 8 h: 5 h is refused, 9 h is asked for.
        premiumNow(app);
        assertFalse("8 h for a premium user", broadcastAsksForDownload(5 * HOUR));
        assertTrue(broadcastAsksForDownload(9 * HOUR));

        prefs.edit().putLong("lastCheckUpdate", System.currentTimeMillis()).commit();
        // The force extra asks for a download even though the last check is just now.
        new ReceiverForUpdates().onReceive(app, new Intent(app, ReceiverForUpdates.class).putExtra("force", true));
        assertNotNull("force", shadowOf(app).getNextStartedService());
        offline();
        // With no network, even 9 h since the last check starts nothing.
        assertFalse("no network", broadcastAsksForDownload(9 * HOUR));
    }

    @Test
    public void aRowNeedsIdDesignationAndArticleAndAnIdSentAgainReplacesItsRow() {
        // Each of these calls leaves one of id, designation or article empty, and each returns -1
        // and stores nothing.
        assertEquals(-1, InfractionDictionary.DatabaseHelper.insertInfraction("", "D", "A", "", "", "", "T", "", "", "", "2024", "1"));
        assertEquals(-1, InfractionDictionary.DatabaseHelper.insertInfraction("7", "", "A", "", "", "", "T", "", "", "", "2024", "1"));
        assertEquals(-1, InfractionDictionary.DatabaseHelper.insertInfraction("7", "D", "", "", "", "", "T", "", "", "", "2024", "1"));
        assertEquals(0, InfractionDictionary.DatabaseHelper.countEntries());
        InfractionDictionary.DatabaseHelper.insertInfraction("7", "Ancien intitulé", "A", "", "", "", "Thème", "", "", "", "2024-01-01", "1");
        // Id 7 sent again replaces its row, and the newest date becomes the last update.
        InfractionDictionary.DatabaseHelper.insertInfraction("7", "Nouvel intitulé", "A", "", "", "", "Thème", "", "", "", "2024-02-01", "1");
        assertEquals(1, InfractionDictionary.DatabaseHelper.countEntries());
        assertEquals("2024-02-01", InfractionDictionary.DatabaseHelper.getLastUpdate());
        Cursor c = InfractionDictionary.queryThemes();
        // The theme comes back upper-case without its accent ("Thème" gives "THEME"); queryThemes
        // hands back a cursor already on its first row, since no moveToFirst is called.
        assertEquals("THEME", c.getString(1));
    }

    @Test
    public void progressReachesTheMainScreen() {
        MainSearchableDictionary main = main();
        // The receiver posts to the main looper, so each send takes effect only at idle().
        ProgressReceiver receiver = new ProgressReceiver(new Handler(Looper.getMainLooper()));
        Bundle max = new Bundle();
        max.putInt("max", 200);
        Bundle progress = new Bundle();
        progress.putInt("progress", 50);
        Bundle msg = new Bundle();
        msg.putString("msg", "⏳ 3 infractions analysées…");
        // Each send pairs a result code with a Bundle that holds one key: max, progress or msg.
        receiver.send(8300, max);
        receiver.send(8344, progress);
        receiver.send(8333, msg);
        idle();
        ProgressBar bar = main.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(200, bar.getMax());
        assertEquals(50, bar.getProgress());
        assertEquals("⏳ 3 infractions analysées…", text(main, R.id.info));
        // After this code with an empty Bundle the bar and the info text are hidden, and a new
        // search is started.
        receiver.send(8400, new Bundle());
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.info).getVisibility());
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, again.getAction());
    }

    @Test
    public void theProviderAnswersSearchesEntriesSuggestionsAndShortcuts() {
        main();
        ContentResolver resolver = app.getContentResolver();
        // The query word goes in selectionArgs[0]; "vitesse" gives the same 2 rows as the theme
        // search.
        Cursor words = resolver.query(DictionaryProvider.CONTENT_URI, null, null, new String[]{"vitesse"}, null);
        assertEquals(2, words.getCount());
        words.moveToFirst();
        // The row's _id builds the entry Uri that must return that same row.
        long rowId = words.getLong(words.getColumnIndexOrThrow("_id"));
        String designation = words.getString(words.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2));

        Uri entry = Uri.withAppendedPath(DictionaryProvider.CONTENT_URI, String.valueOf(rowId));
        Cursor one = resolver.query(entry, null, null, null, null);
        assertEquals(1, one.getCount());
        assertEquals(designation, one.getString(one.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));

        Uri base = Uri.parse("content://" + DictionaryProvider.authority);
        // The suggestion path carries "vit" and the argument carries "Vit", and the 2 suggestions
        // match the full word's count; the INTENT_DATA_ID column is what lets a chosen suggestion
        // build an entry Uri.
        Cursor suggestions = resolver.query(Uri.withAppendedPath(base, SearchManager.SUGGEST_URI_PATH_QUERY + "/vit"), null, " ?", new String[]{"Vit"}, null);
        assertEquals(2, suggestions.getCount());
        assertTrue(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID) >= 0);
        Uri shortcut = Uri.withAppendedPath(base, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/" + rowId);
        assertEquals(1, resolver.query(shortcut, null, null, null, null).getCount());
        // An unknown row id gives null, not an empty cursor.
        assertNull(resolver.query(Uri.withAppendedPath(DictionaryProvider.CONTENT_URI, "99999"), null, null, null, null));

        // Each Uri form has its own MIME type: suggestions, the list, one entry and a shortcut.
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(Uri.withAppendedPath(base, SearchManager.SUGGEST_URI_PATH_QUERY)));
        assertEquals("vnd.android.cursor.dir/vnd.example.android.searchabledict", resolver.getType(DictionaryProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.example.android.searchabledict", resolver.getType(entry));
        assertEquals(SearchManager.SHORTCUT_MIME_TYPE, resolver.getType(shortcut));

        Uri unknown = Uri.withAppendedPath(base, "autre");
        try {
            // A path the provider does not know throws IllegalArgumentException.
            resolver.query(unknown, null, null, null, null);
            fail("unknown Uri");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The list Uri with no selectionArgs has no word to search and throws.
            resolver.query(DictionaryProvider.CONTENT_URI, null, null, null, null);
            fail("no selectionArgs");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Writes are refused: insert and delete both throw UnsupportedOperationException.
            resolver.insert(DictionaryProvider.CONTENT_URI, new ContentValues());
            fail("insert");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(entry, null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {
        }
    }
}

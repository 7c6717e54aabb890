/*
 * Exercises the main search screen through the fixture's Host: the theme index, searches started
 * by typing, by the Enter key and by intents, voice results, the no-result paths and the details
 * screen a chosen suggestion opens. Each test starts from main(), drives the activity through its
 * views, menu items or launched intents, then reads back the status text, the list and the action
 * bar. Counts such as 11 themes or 2 hits for a word hold only for the rows the fixture's database
 * holds. Intents that leave the app are not run; lastExternal() reads them back.
 */
package fr.evvator.stopinfraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppFixture {
    @Test
    public void theIndexListsThemesAndATapSearchesOne() {
        MainSearchableDictionary main = main();
        // A dialog with the terms-of-use title must already be showing once main() returns, and
        // its text must carry the disclaimer wording.
        assertTrue(shownDialog("Conditions d'utilisation").contains("à titre indicatif"));
        ListView list = main.findViewById(R.id.list);
        assertEquals(11, list.getCount());
        // Index rows are cursors with the theme name in column 1; position 10 is the last of the
        // 11 rows.
        assertEquals("VITESSE", ((android.database.Cursor) list.getItemAtPosition(10)).getString(1));
        // The row view is passed as null; only the position and the row id are supplied to the
        // tap.
        list.performItemClick(null, 10, list.getItemIdAtPosition(10));
        assertEquals("2 résultat(s) pour « VITESSE »", text(main, R.id.text));
        // The subtitle changes to the search label once a search replaces the index.
        assertEquals("Recherche", main.getActionBar().getSubtitle());
    }

    @Test
    public void typingEnterAndSearchIntentsListResultsAndBackReturnsToTheIndex() {
        MainSearchableDictionary main = main();
        assertEquals(2, type(main, "stationnement").getCount());
        assertEquals("2 résultat(s) pour « stationnement »", text(main, R.id.text));
        EditText field = main.findViewById(R.id.search);
        field.setText("alcool");
        // Only the ACTION_DOWN of Enter is sent, so the search has to start on key down for the
        // next assertion to pass.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("1 résultat(s) pour « alcool »", text(main, R.id.text));
        // A double quote in the query is left out of the FTS phrase.
        assertEquals(1, type(main, "\"alcool\"").getCount());

        // The text is read from the same main instance, so this intent must reach the open screen
        // and not a second copy, as Host does for a singleTop activity already on top.
        host.launch(new Intent(Intent.ACTION_SEARCH).setClass(app, MainSearchableDictionary.class).putExtra(SearchManager.QUERY, "casque"));
        assertEquals("1 résultat(s) pour « casque »", text(main, R.id.text));
        // This action is sent with only a package and no class, so it must resolve to this screen;
        // top() still being main shows that nothing new was stacked.
        host.launch(new Intent("com.google.android.gms.actions.SEARCH_ACTION").setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "tabac"));
        assertEquals(main, host.top());
        assertEquals("1 résultat(s) pour « tabac »", text(main, R.id.text));

        // A query with accents also matches its form without them: the theme is stored "EQUIPEMENT".
        assertEquals(1, type(main, "équipement").getCount());

        // The first back leaves the results for the index; the second, with no search left to
        // undo, finishes the activity.
        main.onBackPressed();
        assertTrue(text(main, R.id.text).startsWith("Index: "));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noResultShowsTheMessageAndTheWebSearch() {
        MainSearchableDictionary main = main();
        type(main, "zzz");
        assertEquals("Aucun résultat pour « zzz »", text(main, R.id.text));
        View web = main.findViewById(R.id.web);
        assertEquals(View.VISIBLE, web.getVisibility());
        web.performClick();
        // The web button hands the query, as q, to an outside app; Host records that intent
        // instead of running it.
        assertEquals(Uri.parse("http://legimobile.fr/search?q=zzz"), lastExternal().getData());

        // With the network off, the proposal below goes by mail instead of by a form.
        offline();
        // Tapping the no-result text opens the proposal dialog.
        main.findViewById(R.id.text).performClick();
        AlertDialog propose = dialog();
        assertEquals("Soumettre une infraction:", shadowOf(propose).getTitle().toString());
        propose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent chooser = lastExternal();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the mail intent in EXTRA_INTENT, where the subject is checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Proposer une nouvelle INFRACTION", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void onlineProposalFallsBackToMailWhenTheFormDoesNotAnswer() {
        MainSearchableDictionary main = main();
        // The network is left on here, yet the add item still ends at a chooser, as the offline
        // path does.
        main.onMenuItemSelected(0, new RoboMenuItem(R.id.add));
        Intent chooser = lastExternal();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void aChosenSuggestionOpensItsDetails() {
        main();
        // A VIEW intent with an entry Uri for row 108 is sent to the main class, yet launch()
        // returns the details screen, so the main screen passes it on.
        Activity shown = host.launch(new Intent(Intent.ACTION_VIEW, entryUri("108")).setClass(app, MainSearchableDictionary.class));
        assertTrue(shown instanceof DetailsInfractionActivity);
        assertEquals("Fumer dans un lieu affecté à un usage collectif", text(shown, R.id.definition));
    }

    /** The recognizer's answer: the main screen, paused while it listens, gets the heard words, then resumes. */
    void hear(MainSearchableDictionary main, String... words) {
        // The top screen is paused and resumed around the result, as it would be while the
        // recognizer's own screen covered it.
        ActivityController<? extends Activity> screen = host.stack.peek();
        screen.pause();
        // The heard words go straight to main's onActivityResult with request code 17 and
        // RESULT_OK, in EXTRA_RESULTS as a recognizer returns them.
        shadowOf(main).callOnActivityResult(17, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        screen.resume();
        // Lets whatever the result starts, a search, a details screen or the speech service, run
        // to the end.
        host.pump();
    }

    @Test
    public void aSingleVoiceResultOpensOnceIsReadAloudAndBackStaysOnTheMainScreen() {
        MainSearchableDictionary main = main();
        // With checkActivities on, startActivity throws when nothing resolves, so the recognizer
        // request fails and the app must show its toast.
        shadowOf(app).checkActivities(true);
        main.startVoiceRecognition(null);
        assertEquals("Votre appareil ne semble pas supporter la reconnaissance vocale.", ShadowToast.getTextOfLatestToast());

        // Reading aloud is turned on, so opening details also starts the speech service.
        prefs.edit().putBoolean("tts", true).commit();
        // Only the first heard word is searched; its single result opens the details screen
        // directly.
        hear(main, "stupéfiants", "stupéfiant");
        // Two screens, main and one details screen, prove the details were opened only once.
        assertEquals(2, host.stack.size());
        Activity details = host.top();
        assertEquals("Usage illicite de stupéfiants", text(details, R.id.definition));
        assertTrue(TtsService.spokenText.startsWith("usage illicite de stupéfiants"));
        details.finish();
        host.pump();
        assertEquals(main, host.top());
        // Back on main, the results of the first heard word are still listed.
        assertEquals("1 résultat(s) pour « stupéfiants »", text(main, R.id.text));
    }

    @Test
    public void heardWordsWithoutResultAreListedAndATapSearchesOne() {
        MainSearchableDictionary main = main();
        // The first heard word has no result, so the heard words are listed instead of results.
        hear(main, "zzz", "casque");
        assertEquals("Aucun résultat pour « zzz »", text(main, R.id.text));
        ListView list = main.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // Rows here are the heard words themselves, as plain strings and not cursors.
        assertEquals("casque", list.getItemAtPosition(1));
        list.performItemClick(null, 1, 1);
        assertEquals("1 résultat(s) pour « casque »", text(main, R.id.text));
    }

    @Test
    public void noResultAndAnEmptyDatabaseShowNoRows() {
        MainSearchableDictionary main = main();
        assertEquals(0, type(main, "zzz").getCount());
        // The raz setting, once confirmed, empties the database.
        click(settings(), "raz");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing the settings screen lets main resume and redraw from the now empty database.
        host.top().finish();
        host.pump();
        assertTrue(text(main, R.id.text).startsWith("Aucune infraction !"));
        assertEquals(0, ((ListView) main.findViewById(R.id.list)).getCount());
    }

    @Test
    public void backFromASearchShowsTheIndexWithoutWebButtonAndKeepsItAfterTheSettings() {
        MainSearchableDictionary main = main();
        // A no-result search shows the web button; going back to the index must hide it.
        host.launch(new Intent(Intent.ACTION_SEARCH).setClass(app, MainSearchableDictionary.class).putExtra(SearchManager.QUERY, "zzz"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.web).getVisibility());
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.web).getVisibility());
        // settings() opens the settings screen over main; once it is finished, main resumes and
        // must still show the index, not the last search.
        settings().finish();
        host.pump();
        assertTrue(text(main, R.id.text).startsWith("Index: "));
    }

    @Test
    public void upFromASearchShowsTheIndexAndKeepsItAfterTheSettings() {
        MainSearchableDictionary main = main();
        host.launch(new Intent(Intent.ACTION_SEARCH).setClass(app, MainSearchableDictionary.class).putExtra(SearchManager.QUERY, "alcool"));
        assertEquals("1 résultat(s) pour « alcool »", text(main, R.id.text));
        // The Up (home) item must leave the search the same way back does.
        main.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        settings().finish();
        host.pump();
        assertTrue(text(main, R.id.text).startsWith("Index: "));
    }
}

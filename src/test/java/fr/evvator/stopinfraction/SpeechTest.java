/*
 * Checks reading aloud: which text the screens hand to TtsService, and how the service speaks it.
 * Screen tests pump through asked() so that the started service has run before its static
 * spokenText is read. Service tests build TtsService directly with a spokenText extra, then fire
 * the engine's init listener by hand to choose its outcome. The TextToSpeech shadow then reports
 * the spoken text, the language, the queue mode and whether the service stopped itself.
 */
package fr.evvator.stopinfraction;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpeechTest extends AppFixture {
    /** The text that the app last asked TtsService to read. */
    String asked() {
        // Pumps first so that the service the screen started has run and set spokenText.
        host.pump();
        return TtsService.spokenText;
    }

    @Test
    public void theMenuAFieldAndAResultRowAreReadAloud() {
        MainSearchableDictionary main = main();
        ListView list = type(main, "fumer");
        // The long-click listener is called directly with no row view; the row's designation is
        // what gets read.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        assertEquals("Fumer dans un lieu affecté à un usage collectif", asked());

        DetailsInfractionActivity d = (DetailsInfractionActivity) tapRow(main, 0);
        // A long press on a single field reads its label and its value.
        d.findViewById(R.id.repression).performLongClick();
        assertEquals("Répression PVe ou Timbre-amende vert\nCas 3", asked());
        // The say item reads designation, article and repression, separated by blank lines, with
        // the designation's first letter in lower case.
        d.onOptionsItemSelected(new RoboMenuItem(R.id.say));
        assertEquals("fumer dans un lieu affecté à un usage collectif\n\nArticle Art. R.3512-2 Code de la Santé Publique\n\nRépression PVe ou Timbre-amende vert\nCas 3", asked());
    }

    ServiceController<TtsService> speak(String text) {
        // Start flags 0 and start id 1; the service is created before onStartCommand runs.
        return Robolectric.buildService(TtsService.class, new Intent(app, TtsService.class).putExtra("spokenText", text))
                .create().startCommand(0, 1);
    }

    static void engineReady() {
        // Only TtsService's static engine is reached, so each test must start the service before
        // calling this.
        shadowOf(TtsService.ttsEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void theServiceSpellsAbbreviationsFallsBackInLanguageAndStopsWhenDone() {
        // Pitch and pause are stored as strings, and the test only checks that speech still goes
        // through with them set.
        prefs.edit().putString("tts_pitch", "1.5").putString("tts_pause", "300").commit();
        // Without an available French locale the service speaks nothing, as the next test shows.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        ServiceController<TtsService> service = speak("Le RER de la RATP et la SNCF, le 3 mars sur service-public.fr");
        engineReady();
        ShadowTextToSpeech tts = shadowOf(TtsService.ttsEngine);
        // Runs of capitals become dotted letters, "mars" gains an s, and ".fr" is read as "point
        // FR", while the hyphen and the number stay.
        assertEquals("Le R.E.R. de la R.A.T.P. et la S.N.C.F., le 3 marss sur service-public point FR", tts.getLastSpokenText());
        assertEquals(Locale.FRENCH, tts.getCurrentLanguage());
        // QUEUE_ADD lets a second message wait behind the first instead of cutting it off.
        assertEquals(TextToSpeech.QUEUE_ADD, tts.getQueueMode());
        // Completing the last queued utterance makes the service stop itself; destroying it then
        // shuts the engine down.
        service.get().onUtteranceCompleted(tts.getLastSpokenText());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(tts.isShutdown());
    }

    @Test
    public void withNoLanguageTheServiceStopsWithoutSpeaking() {
        // No language is made available, so the service stops without speaking.
        ServiceController<TtsService> service = speak("Bonjour");
        engineReady();
        assertNull(shadowOf(TtsService.ttsEngine).getLastSpokenText());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aMessageSentWhileTheServiceSpeaksIsReadNextAndTheServiceStopsAfterIt() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        ServiceController<TtsService> service = speak("Bonjour");
        engineReady();
        // A second start, id 2, arrives while the first text is still queued.
        service.get().onStartCommand(new Intent(app, TtsService.class).putExtra("spokenText", "Au revoir"), 0, 2);
        assertEquals(Arrays.asList("Bonjour", "Au revoir"), shadowOf(TtsService.ttsEngine).getSpokenTextList());
        service.get().onUtteranceCompleted("Bonjour");
        // The service must not stop after the first utterance while a second one is still pending.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.get().onUtteranceCompleted("Au revoir");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anEmptyMessageOrAFailedEngineStopsTheService() {
        // An empty text stops the service once the engine is ready.
        ServiceController<TtsService> service = speak("");
        engineReady();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service = speak("Bonjour");
        // An init ERROR stops the service without speaking.
        shadowOf(TtsService.ttsEngine).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

/*
 * Speaks the text passed in each start intent through the platform TextToSpeech engine, in the
 * background. onCreate builds the engine and saves the music-stream volume; the engine's init
 * callback then picks a language, raises that volume to maximum, requests transient audio focus,
 * applies the pitch and pause preferences and queues the text. Later start commands reuse the
 * ready engine by calling onInit themselves. Speaking the last message ends the service, and
 * onDestroy puts the saved volume back and releases the engine and audio focus.
 */
package fr.evvator.stopinfraction;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

/**
 * Text-To-Speech Background Service.
 */
public class TtsService extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
    /* Members */
    AudioManager audioManager;
    /**
     * streamType is always STREAM_MUSIC; savedVolume holds its level from before any speech,
     * because onInit forces it to maximum.
     */
    int savedVolume = 50, streamType;
    /**
     * Static, so onInit reads the text left by the latest start command.
     */
    protected static TextToSpeech ttsEngine;
    protected static String spokenText = "";
    /**
     * Stays false until the engine's first callback; before that, onStartCommand only stores the
     * text and the callback speaks it.
     */
    boolean engineReady; // onInit n'est reçu qu'une fois par service


    /* Stop the service */
    protected void shutdownService() { stopSelf(); }
    @Override public IBinder onBind(Intent arg0) { return null; }

    @Override public void onCreate()
    {
        ttsEngine = new TextToSpeech(this, this);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        streamType = AudioManager.STREAM_MUSIC;
        savedVolume = audioManager.getStreamVolume(streamType);

    }

    /* Onstart. Retrieve message as extra intent to speak */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart delivers a null intent, which keeps the previous text; an intent
        // without the extra gives null, which onInit treats as empty and stops the service.
        if(intent != null) { spokenText = intent.getStringExtra("spokenText"); }
        if(engineReady) { onInit(TextToSpeech.SUCCESS); } // service déjà lancé : le nouveau message est lu
        return START_STICKY;
    }

    /* Restore volume, stop engine and release audio focus on destroy */
    @Override public void onDestroy()
    {
        if (ttsEngine != null)
        {
            audioManager.setStreamVolume(streamType, savedVolume, 0);
            ttsEngine.stop();
            ttsEngine.shutdown();
        }
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    /* Methods which speaks message on Init */
    @Override
    public void onInit(int status)
    {
        int result = TextToSpeech.LANG_NOT_SUPPORTED;
        // Any failure status leaves the engine marked not ready and stops the service through the
        // final else.
        engineReady = status == TextToSpeech.SUCCESS;

        if (status == TextToSpeech.SUCCESS && !TextUtils.isEmpty(spokenText))
        {
            // The replacements run before the text becomes the utterance id, so the id equals the
            // stored spokenText checked when speech completes; for example "SNCF" becomes
            // "S.N.C.F.".
            spokenText = spokenText.replace("RATP","R.A.T.P.");
            spokenText = spokenText.replace("RER ","R.E.R. ");
            spokenText = spokenText.replace("SNCF","S.N.C.F.");
            spokenText = spokenText.replace(".fr"," point FR");
            spokenText = spokenText.replace(" mars "," marss ");

            HashMap<String, String> params = new HashMap<>();
            // The id is the text itself, so when several messages are queued only the one matching
            // the latest spokenText stops the service.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, spokenText);

            // Si langue default est dispo
            if(ttsEngine.isLanguageAvailable(Locale.getDefault()) >= 0)
            {
                result = ttsEngine.setLanguage(Locale.getDefault());
            }
            // Sinon on tente français
            else if(ttsEngine.isLanguageAvailable(Locale.FRENCH) >= 0)
            {
                result = ttsEngine.setLanguage(Locale.FRENCH);
            }
            // Dernier recours, anglais
            else if(ttsEngine.isLanguageAvailable(Locale.ENGLISH) >= 0)
            {
                result = ttsEngine.setLanguage(Locale.ENGLISH);
            }

            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED)
            {
                Log.d("TTS:",spokenText);
                ttsEngine.setOnUtteranceCompletedListener(this);

                audioManager.setStreamVolume(streamType, audioManager.getStreamMaxVolume(streamType), 0);

                if (audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
                {
                    Log.e("TTS","audio focus request failed.");
                }

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

                // Récupération & applications des préférences tonalité et d'éventuelles pauses
                float pitch = Float.parseFloat(preferences.getString("tts_pitch", "1"));
                ttsEngine.setPitch(pitch);

                int pause = Integer.parseInt(preferences.getString("tts_pause", "0"));
                // Both calls use QUEUE_ADD, so the pause comes before the text and a new message
                // waits behind one still playing.
                ttsEngine.playSilence(pause, TextToSpeech.QUEUE_ADD, null);

                ttsEngine.speak(spokenText, TextToSpeech.QUEUE_ADD, params); // Speak
            }
            else
            {
                shutdownService();
            }
        }
        else
        {
            shutdownService();
        }
    }

    /* Called when speaking is complete: the service stops after the last message */
    @Override public void onUtteranceCompleted(String uttId) { if (TextUtils.equals(uttId, spokenText)) shutdownService(); }

    // Audio focus listener (log only)
    private AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override public void onAudioFocusChange(int focusChange) { Log.d("TTS", "onAudioFocusChange(" + focusChange + ")"); }
    };

}

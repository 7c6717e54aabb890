/*
 * Decides on each broadcast whether to queue a data download. With a network connected, it resets
 * no_network and queues DownloadService when the force extra is true, the local database has no
 * entries, or the last check is older than the interval (8 hours for premium users, 4 hours
 * otherwise). Without a network it only logs, even when forced. The last-check time comes from the
 * default preferences, where the settings screen can remove it to trigger the next check.
 */
package fr.evvator.stopinfraction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ReceiverForUpdates extends BroadcastReceiver {
    final String TAG = "UpdateReceiver";
    /**
     * Set by the force extra or by the staleness check, and read only inside onReceive.
     */
    boolean    updateNeeded = false;
    SharedPreferences prefs; int lastLof;
    protected static int checkIntervalHours = 8;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "Intent: " + intent );
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lastLof = prefs.getInt("lastLOF", 0);
        if (intent.getBooleanExtra("force", false)) {
            updateNeeded=true;
            Log.d(TAG, "Demande de MAJ forcée");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {

            Log.d(TAG, "CONNECTE: " + activeNetworkInfo.getSubtypeName());

            // Resets the no_network counter each time a connection is seen.
            prefs.edit().putInt("no_network", 0).commit();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy à HH:mm.ss", Locale.FRANCE);
            Log.d(TAG, "Dernière vérif: " + sdf.format(new Date(prefs.getLong("lastCheckUpdate", 0))) + " | "+lastLof+"ko");

            // With lastCheckUpdate missing, the default 0 makes diff the whole current epoch time
            // in milliseconds.
            long diff = System.currentTimeMillis() - prefs.getLong("lastCheckUpdate", 0);
            // Halved on a local copy, so the static interval stays 8 h from one broadcast to the next.
            int checkIntervalHours = ReceiverForUpdates.checkIntervalHours;
            // Example: a non-premium user gets 8 / 2 = 4 hours, a threshold of 14,400,000 ms
            // compared against diff.
            if (!BillingHelper.isPremium(context)) checkIntervalHours/=2;
            String time = String.format(Locale.FRANCE, "%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(diff),
                    TimeUnit.MILLISECONDS.toSeconds(diff) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))
            );
            Log.d(TAG, "Délai: " + diff+" <= "+(checkIntervalHours*60*60*1000)+" | "+time);
            Log.d(TAG, "Actuellement DB = "+InfractionDictionary.DatabaseHelper.countEntries());
            // An empty database forces the download whatever the elapsed time; otherwise the
            // elapsed time must be strictly above the threshold.
            if (InfractionDictionary.DatabaseHelper.countEntries()<=0 || diff>checkIntervalHours*60*60*1000) {
                updateNeeded=true;
            } else Log.d(TAG, "Déja vérifié récemment");

            if (updateNeeded) {
                Log.d(TAG, "Lancement du service de vérif de MAJ");
                Intent intentDL = new Intent(context, DownloadService.class);
                // The export_url preference, when stored, replaces the default URL. new Handler()
                // binds to the looper of the thread running onReceive, so the ProgressReceiver's
                // messages are posted to that thread.
                intentDL.putExtra("url", prefs.getString("export_url", "https://app.example/exportDB.php"));
                intentDL.putExtra("receiver", new ProgressReceiver(new Handler()));
                intentDL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DownloadService.enqueue(context, intentDL);
            }
        } else Log.d(TAG, "pas de réseau");
    }

}

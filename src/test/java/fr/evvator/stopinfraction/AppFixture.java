package fr.evvator.stopinfraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app on the start's Host, with the export server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    Host host;
    Application app;
    SharedPreferences prefs;

    /** Message the export server sends as MsgADelivrer, none by default. */
    String[] serverArgs() {
        return new String[0];
    }

    @Before
    public void startHost() throws Exception {
        // The app's statics outlive an activity, as in one process; each test is a fresh process.
        MainSearchableDictionary.cursor = null;
        MainSearchableDictionary.positionJetC = -1;
        MainSearchableDictionary.queryStr = null;
        MainSearchableDictionary.jetCOn = false;
        MainSearchableDictionary.info = null;
        MainSearchableDictionary.fcmToken = "";
        BillingHelper.billingClient = null;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        host = new Host(null, serverArgs());
    }

    @After
    public void stopHost() {
        host.stop();
    }

    void offline() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** The main screen, once the first download is done. */
    MainSearchableDictionary main() {
        return (MainSearchableDictionary) host.launch(new Intent(app, MainSearchableDictionary.class));
    }

    /** The content Uri of the entry with this id. */
    static Uri entryUri(String id) {
        Cursor c = InfractionDictionary.queryTable("id = ?", new String[]{id}, null);
        return Uri.withAppendedPath(DictionaryProvider.CONTENT_URI, c.getString(c.getColumnIndexOrThrow("_id")));
    }

    PreferenceActivity settings() {
        return (PreferenceActivity) host.launch(new Intent(app, Preferences.class));
    }

    static Preference click(PreferenceActivity settings, String key) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return p;
    }

    /** Types a query in the main screen's search field. */
    ListView type(MainSearchableDictionary main, String query) {
        ((EditText) main.findViewById(R.id.search)).setText(query);
        host.pump();
        return main.findViewById(R.id.list);
    }

    /** Opens row `position` of the main screen's list. */
    Activity tapRow(MainSearchableDictionary main, int position) {
        ListView list = main.findViewById(R.id.list);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        host.pump();
        return host.top();
    }

    /** The details of the single entry that the query finds. */
    DetailsInfractionActivity details(String query) {
        MainSearchableDictionary main = main();
        type(main, query);
        return (DetailsInfractionActivity) tapRow(main, 0);
    }

    /** The next intent sent to another app. */
    Intent lastExternal() {
        int before = host.external.size();
        host.pumpUntil(() -> host.external.size() > before);
        return host.external.get(host.external.size() - 1);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the shown dialog with this title, or null. */
    static String shownDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return message((AlertDialog) d);
            }
        }
        return null;
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long premiumNow(Application app) {
        long now = System.currentTimeMillis();
        app.getSharedPreferences("Rsp974", 0).edit().putLong("lastReward", now).commit();
        return now;
    }
}

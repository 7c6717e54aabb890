/*
 * Builds the settings screen from the prefs XML resource and wires each entry to an action:
 * opening the purchase screen, showing version and app information, sharing a Play Store link,
 * opening the terms or the website, and wiping either the infraction database or the favourites
 * list. Summaries come from the default SharedPreferences (last update time and count, favourites)
 * and from the package info. They are read once in onCreate, so they show the values stored when
 * the screen opened. Ten taps on the update entry clear the last-check timestamp and broadcast to
 * ReceiverForUpdates, which then sees an elapsed time far above its interval and queues a data
 * download.
 */
package fr.evvator.stopinfraction;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import utils.LegalTerms;

public class Preferences extends PreferenceActivity {
    /**
     * Filled once in onCreate from PackageInfo and read later by the about dialog; it stays empty
     * if the package lookup throws.
     */
    String versionText = "";
    /**
     * Counts taps on the update entry for as long as this activity instance lives. It is not
     * persisted, so reopening the screen starts again from zero.
     */
    int clickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are the default preferences that ReceiverForUpdates also reads, so removing
        // lastCheckUpdate here changes the outcome of its next check.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before the findPreference calls below, because those look up keys defined in
        // this resource.
        addPreferencesFromResource(R.xml.prefs);

        ActionBar actionBar = getActionBar();
        actionBar.setSubtitle("Paramètres");
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayUseLogoEnabled(true);
        // With home-as-up enabled, tapping the logo delivers android.R.id.home to
        // onOptionsItemSelected, which treats it as back.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.title_button);
        actionBar.setHomeButtonEnabled(true);


        Preference premium = findPreference("payant");
        premium.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(Preferences.this, PurchaseActivity.class));
                return true;
            }
        });

        Preference push = findPreference("firebase");
        // Shows the token held statically by MainSearchableDictionary at the moment the screen
        // opens; a token set later appears only when the activity is recreated.
        push.setSummary(MainSearchableDictionary.fcmToken);

        PackageManager localPackageManager = getPackageManager();
        try {
            PackageInfo localPackageInfo = localPackageManager.getPackageInfo(getPackageName(), 0);
            // Example: versionName 3.2 and versionCode 45 give "Version 3.2 (build 45)".
            versionText = "Version " + localPackageInfo.versionName + " (build " + localPackageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PreferenceScreen version = (PreferenceScreen) findPreference("version");
        version.setSummary(versionText);

        Preference about = findPreference("about");
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(Preferences.this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("A propos:")
                        .setMessage(getString(R.string.app_name) + "\n" + versionText
                                + "\n\nCette application permet de trouver une infraction, l'article de loi ou le code NATINF s'y rapportant."
                                + "\nL'utilisation de " + getString(R.string.app_name) + " vaut acceptation de nos Conditions d'Utilisation."
                                + "\n\nEn tant qu'application participative, n'hésitez pas à proposer une infraction non référencée, ou à signaler toute erreur constatée."
                                + "\n\nConception: JM"
                                + "\n\nCopyright © 2011-" + Calendar.getInstance().get(Calendar.YEAR) + " " + getString(R.string.app_name) + ". Tous droits réservés.")
                        .show();
                return true;
            }
        });

        Preference partage = findPreference("share");
        partage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                // The Play Store link is built from getPackageName, so it follows the installed
                // package id.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                share.putExtra(Intent.EXTRA_TEXT,
                        "Je recommande une application Android qui permet de trouver facilement une infraction, l'article de loi, la sanction ou encore le code NATINF s'y rapportant. Connue sous le nom de \"" + getString(R.string.app_name)
                                + "\", elle est disponible pour tous gratuitement.\n\n"
                                + "Pour la télécharger sur tout appareil Android (téléphone/tablette/Chromebook) ou en savoir plus, consulte sa fiche sur le Play Store: https://play.google.com/store/apps/details?id=" + getPackageName()
                                + "\n\nPour les autres appareils (iOS, PC), l'installation est également possible depuis https://app.example"
                );
                startActivity(share);
                return true;
            }
        });

        Preference majpref = findPreference("maj");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy à HH:mm");
        // The first line is the last update time; if lastUpdate was never stored, the default 0
        // formats as the epoch start. The second line is the stored lastNb text, or empty when it
        // is missing.
        majpref.setSummary(sdf.format(new Date(prefs.getLong("lastUpdate", 0))) + "\n" + prefs.getString("lastNb", ""));
        majpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                clickCount++;
                Log.d("Pref", "Clic: " + clickCount);
                // Only the tenth tap does anything. It removes lastCheckUpdate, so
                // ReceiverForUpdates computes its elapsed time from 0, exceeds its interval and
                // queues the download; the broadcast carries no force extra and relies on that
                // removal. Taps 1 to 9, and 11 onward, match no action, and case 4 only breaks.
                switch (clickCount) {
                    case 10:
                        // commit writes synchronously, so the key is gone before the broadcast
                        // below is sent.
                        prefs.edit().remove("lastCheckUpdate").commit();
                        sendBroadcast(new Intent(getApplicationContext(), ReceiverForUpdates.class).setAction("net.rsp974.stopinfraction.UPDATE_DATA"));
                        finish();
                        break;
                    case 4:
                        break;
                }
                return true;
            }
        });

        Preference cgu = findPreference("cgu");
        cgu.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                LegalTerms.show(Preferences.this);
                // Returning false here and for the web entry reports the click as unhandled, so
                // the preference's default click handling can still run after the custom action.
                return false;
            }
        });

        Preference web = findPreference("web");
        web.setSummary("https://app.example");
        web.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://app.example")));
                return false;
            }
        });

        Preference raz = findPreference("raz");
        raz.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                new AlertDialog.Builder(Preferences.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("RAZ:")
                        .setMessage("Cette action est à utiliser uniquement à la demande du développeur." + "\nÊtes vous sûr de continuer ?")
                        .setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs only after the user confirms. The entry is then disabled
                                // for this activity instance. ReceiverForUpdates treats a count of
                                // zero or less as needing an update, so its next broadcast with a
                                // network queues a reload.
                                InfractionDictionary.DatabaseHelper.deleteAll();
                                preference.setEnabled(false);
                            }
                        })
                        .setNegativeButton("Annuler", null)
                        .show();
                return true;
            }
        });


        Preference delFav = findPreference("delFav");
        delFav.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                new AlertDialog.Builder(preference.getContext())
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle("Supprimer:")
                        .setCancelable(true)
                        .setMessage("Êtes-vous sûr(e) de vouloir effacer tous vos favoris (irréversible) ?")
                        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // commit returns whether the write succeeded, and the toast
                                // appears only on success. The favo summary computed below is not
                                // refreshed after the deletion.
                                if (prefs.edit().remove("fav").commit())
                                    Toast.makeText(getApplicationContext(), "Liste de favoris correctement effacée !", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("Non", null)

                        .show();
                return true;
            }
        });

        Preference favo = findPreference("favo");
        String favleft = prefs.getString("fav", "");
        // Favourites are stored as one comma-separated string. Example: "a,b" splits into 2 parts
        // and shows "(2): a,b". An empty string splits into a single empty element, which the
        // isEmpty check catches. A lone "," splits into zero elements.
        String[] favLefts = favleft.split(",");
        int nbFav = favLefts.length;
        favo.setSummary(nbFav > 0 && !favleft.isEmpty() && !favleft.equals(",") ? "(" + nbFav + "): " + favleft : "Aucun favori sauvegardé");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item is routed to onBackPressed, so leaving the screen follows the normal
        // back stack.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

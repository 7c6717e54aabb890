/*
 * Launch screen that shows the app version, records the version code in default preferences, and
 * then either opens MainSearchableDictionary or stops on a dialog. A rooted device with an active
 * ad blocker gets a dialog that ends the process. Otherwise the network state decides. Online, the
 * consecutive offline-launch counter "no_network" is reset and the app moves on. Offline, the
 * counter is increased, and an empty local database, or a counter at the limit for non-premium
 * users, leads to a blocking dialog.
 */
package fr.evvator.stopinfraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import security.DeviceChecks;
import startup.AppStartup;

public class ActivitySplashscreen extends Activity {
	protected static ProgressDialog progressDialog;
	int counter = 0;
	String versionName;
	long lastLof = 0;

	TextView loadingView;
    private SharedPreferences preferences;

    /**
     * Shared exit path for the online case, the "Ignorer" button and the offline cases that are
     * allowed through; finish() removes the splash so Back from the dictionary does not return to
     * it.
     */
    protected void goToMainActivity() {
		loadingView.setText("Bienvenue !\nChargement en cours...");
		startActivity(new Intent(this, MainSearchableDictionary.class));
		finish();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// attachBaseContext runs before onCreate, so this startup hook is in place before any of
		// the checks below.
		AppStartup.install(this);
	}

	final int maxNoNetworkRetries=8;
	int noNetworkCount=0;
    AlertDialog.Builder dialogBuilder;
    protected void showNoInternetDialog() {
        // Reuses the builder created in onCreate, so this must only be called after onCreate has
        // assigned dialogBuilder.
        dialogBuilder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Internet requis:")
                .setCancelable(false)
                .setMessage("Afin de télécharger la liste des infractions et maintenir ces informations à jour l'application requiert une connexion Internet. Hors, celle-ci n'a pas été détectée, veuillez vérifier vos paramètres réseaux puis réessayer. Faute de réseau disponible, vous pouvez quitter l'application et revenir ultérieurement pour poursuivre l'installation.")
                .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // recreate() runs onCreate again, so the network test repeats; if the
                        // device is still offline the "no_network" counter is increased once more.
                        recreate();
                    }
                })
                .setNegativeButton("Quitter", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNeutralButton("Ignorer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Continues even though countEntries() found no rows, so the dictionary
                        // opens with an empty database.
                        goToMainActivity();
                    }
                })
                .show();

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dialogBuilder = new AlertDialog.Builder(this);
		loadingView = (TextView)findViewById(R.id.loading);
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			TextView tvVers = (TextView)findViewById(R.id.version);
			versionName = pInfo.versionName;
			tvVers.setText("Version "+versionName);
			// The stored version code is read back by DownloadService and sent as the
			// AppVersionCode request header.
			preferences
				.edit()
				.putInt("version",pInfo.versionCode)
				.apply();
		}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The return after show() stops onCreate here, so neither the network checks nor
		// navigation run; Ok then finishes and ends the process with System.exit(0).
		if (DeviceChecks.isRooted() && AdHelper.isAdBlockerActive()) {
		    new AlertDialog.Builder(this)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setTitle("INCOMPATIBILITE:")
		            .setCancelable(false)
		            .setMessage("Oops, désolé !\nEn raison de la configuration de votre appareil (rooté / bloqueur de pub) l'application ne peut continuer.\nMerci de respecter le dur travail du développeur.")
		            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		                @Override
                        public void onClick(DialogInterface dialog, int which) {
		                    finish();
		                    System.exit(0);
		                }
		            })
		            .show();
		    return;
		
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Vérification:");
		progressDialog.setMessage("Merci de patienter...");
		progressDialog.setIndeterminate(false);
		progressDialog.setIcon(android.R.drawable.stat_sys_download);
		progressDialog.setCancelable(false);
		// Dismissing this dialog also leads to goToMainActivity().
		progressDialog.setOnDismissListener(new ProgressDialog.OnDismissListener() {
			@Override
            public void onDismiss(DialogInterface dialog) {
				goToMainActivity();
			}
		});

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Reset the stored download size when the stored database version differs
		if(5!=preferences.getInt("lastDB", 0)) {
			// DownloadService writes "lastDB" as 5 together with "lastLOF" after a completed
			// import, so any other stored value zeroes the remembered size.
			preferences.edit().putInt("lastLOF", 0).commit();
		}
		lastLof=preferences.getInt("lastLOF", 0);
		// Counter of consecutive launches without a connection; it survives restarts because it
		// lives in preferences.
		noNetworkCount=preferences.getInt("no_network", 0);
		
		NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if(activeNetwork != null && activeNetwork.isConnected()) {
			preferences.edit()
				.putInt("no_network",0)
				.commit();
            goToMainActivity();
		}
		else {
			preferences
				.edit()
				.putInt("no_network",++noNetworkCount)
				.commit();
            Toast.makeText(getBaseContext(), "Aucune connexion réseau !", Toast.LENGTH_SHORT).show();
            // An empty or missing local table (count at or below zero) cannot be used offline, so
            // the retry/quit/ignore dialog is shown whatever the counter says.
            long counted=InfractionDictionary.DatabaseHelper.countEntries();
            if(counted<=0) {
                showNoInternetDialog();
            } else {
			// Non-premium users are blocked after too many launches without network
                if(noNetworkCount<maxNoNetworkRetries||BillingHelper.isPremium(ActivitySplashscreen.this)
                        ) {

                    goToMainActivity();

                } else {
                        dialogBuilder
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Délai sans internet trop long:")
                            .setCancelable(false)
                            .setMessage("Une connexion Internet est requise pour utiliser cette application !\nInternet permet de maintenir les infractions à jour et vous évite d'avoir des informations obsolètes.\n\nNB: La version payante de "+getString(R.string.app_name)+" n'affiche pas ce message.")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is shown from the limit on, and Ok closes
                                    // the app there too.
                                    if(noNetworkCount>=maxNoNetworkRetries) {
                                        finish();
                                    }
                                }
                            })
                            .show();
                    }

                }}


	}

	@Override
	public void onDestroy() {
        // Clears the static field so it no longer refers to a dialog of this destroyed activity.
        progressDialog=null;
		super.onDestroy();
	}
}

/*
 * Background job that downloads the infraction list from the URL in the work intent, a
 * tab-separated file, and hands each row to InfractionDictionary.DatabaseHelper. onHandleWork
 * fills the url, receiver, preferences and notification fields first, because downloadDatabase
 * reads all of them. Progress travels two ways at once: numbered result codes with "max",
 * "progress" or "msg" extras go to the caller's ResultReceiver, and an ongoing notification is
 * updated. Server messages and the number of changed rows go out as local "serverInfo" broadcasts.
 * On success the time, the body size and the database marker that ActivitySplashscreen checks are
 * written to preferences.
 */
package fr.evvator.stopinfraction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

public class DownloadService extends JobIntentService {
	static Context appContext;
	boolean enabled = true;
	long contentLength = 0;
	SharedPreferences preferences;
	/**
	 * JobIntentService requires the same job id on every enqueue for this class; the given context
	 * is also kept in a static field.
	 */
	static void enqueue(Context context, Intent work) {
		Log.d("DownloadService", "Service ajouté à la file d'attente");
		appContext = context;
		JobIntentService.enqueueWork(context, DownloadService.class, 1000, work);
	}

	/**
	 * Fallback of -2 is used only when preferences hold no "lastLOF" value.
	 */
	int lastLof=-2;

	protected String url;
	ResultReceiver resultReceiver;
    NotificationManager notificationManager;
    Notification.Builder notificationBuilder;
	@Override
	protected void onHandleWork(Intent intent) {
		url = intent.getStringExtra("url");
		resultReceiver = intent.getParcelableExtra("receiver");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		lastLof=preferences.getInt("lastLOF",lastLof);

        // Get a notification 
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder
                .setContentTitle("⏳ Mise à jour des infractions")
                .setContentText("Recherche de mises à jour en cours")
                .setContentInfo("Mise à jour des infractions")
                .setSmallIcon(R.drawable.ic_notif);

        // From API 26 a notification must name an existing channel, so the channel is created
        // (repeat calls are harmless) before setChannelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 26
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel notificationChannel = new NotificationChannel("Mise à jour des infractions", "Mise à jour des infractions", importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            
            
            notificationBuilder.setChannelId("Mise à jour des infractions");
        }
        // R.string.app_name is used as the notification id, so each later notify replaces this
        // notification and cancel below removes it.
        notificationManager.notify(R.string.app_name, notificationBuilder.build());

		// Start download from network
		downloadDatabase();
		
		Bundle resultData = new Bundle();
		// downloadDatabase catches its own exceptions, so code 8400 is sent after every attempt,
		// successful or not.
		resultReceiver.send(8400, resultData);
		notificationManager.cancel(R.string.app_name);
		stopSelf();
		

	}
	protected void downloadDatabase() {
		try {
			URL url = new URL(this.url);
			
			HttpURLConnection urlConnection;
            if(url.getProtocol().equalsIgnoreCase("https")){
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
			urlConnection.setRequestProperty("User-Agent", "Rsp-974");
			// Sends the version code that ActivitySplashscreen stored and the last update value
			// from the local database.
			urlConnection.setRequestProperty("AppVersionCode",preferences.getInt("version",0)+"");
			String lastRecord = InfractionDictionary.DatabaseHelper.getLastUpdate();
			urlConnection.setRequestProperty("LastRecord",lastRecord);
			urlConnection.setRequestMethod("GET");
            urlConnection.connect();
			String fileName = urlConnection.getHeaderField("Content-Disposition");
			// getContentLengthLong exists only from API 24; both variants give -1 when the server
			// sends no length, and a value at or below 0 makes the progress bars indeterminate.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				contentLength = urlConnection.getContentLengthLong();
			} else {
				contentLength = urlConnection.getContentLength();
			}
			String msgServer = urlConnection.getHeaderField("MsgADelivrer");
			Log.d("DownloadService", "Msg renvoyé: " + msgServer);
			final int responseCode = urlConnection.getResponseCode();
			// A non-200 status is only logged and the stream is still read; "lastCheckUpdate" is
			// stamped only on 200.
			if(responseCode!= HttpURLConnection.HTTP_OK)
				Log.e("DownloadService", "ERREUR: "+responseCode);
			else
				preferences.edit().putLong("lastCheckUpdate",System.currentTimeMillis()).apply();

			Log.d("DownloadService", "LoF: "+lastLof+" "+fileName+" "+ contentLength+" "+enabled+" "+lastRecord);
			
			Bundle resultData = new Bundle();
			resultData.putInt("max", (int) contentLength);
			resultReceiver.send(8300, resultData);
			resultData = new Bundle();
			resultData.putString("msg", "Téléchargement des infractions...");
			resultReceiver.send(8333, resultData);
			notificationBuilder.setContentText("Téléchargement des infractions...");
			notificationBuilder.setProgress((int) contentLength, 0, contentLength<=0);
			notificationManager.notify(R.string.app_name, notificationBuilder.build());
			if(!TextUtils.isEmpty(msgServer)) {
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("serverInfo")
					.putExtra("msgServer", msgServer));
			}

			resultData = new Bundle();
			// 2nd step insert to db
			resultData.putString("msg", "⏳ Mise à jour des infractions en cours…");
			resultReceiver.send(8333, resultData);
			resultData.putInt("max", (int) contentLength);
			resultReceiver.send(8300, resultData);
			notificationBuilder.setContentText("⏳ Mise à jour des infractions en cours…");
			notificationBuilder.setProgress((int) contentLength, 0, contentLength<=0);
			notificationManager.notify(R.string.app_name, notificationBuilder.build());
			CsvReader settings = new CsvReader();
			settings.setFieldSeparator('\t');
			settings.setTextDelimiter('"');
			settings.setSkipEmptyRows(false);
			// Fields are tab-separated and may be wrapped in double quotes; empty rows are kept
			// rather than skipped.
			CsvParser csvReader = settings.parse(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
			CsvRow line;
			// The first row is read and only logged
			Log.d("DownloadService", "Read line"+csvReader.nextRow());
			int progress = 0;
			int against = 0;
			// Called once, before the first data row is inserted.
			InfractionDictionary.DatabaseHelper.prepareTable();
			while((line=csvReader.nextRow())!=null) {
				Log.d("DownloadService", line.getOriginalLineNumber()+" | Bytes: "+progress+" / "+ contentLength);
				for(String s: line.getFields()) {
					Log.d("DownloadService", line.getOriginalLineNumber()+": "+s);
					// Progress counts only the bytes of field text, leaving out tabs, quotes and
					// line ends, so it ends somewhat below the body size; for example, fields "A"
					// and "BB" add 1+2 = 3.
					progress+=s.getBytes().length;
				}
				Log.d("DownloadService", "Read line: "+line+" "+line.getOriginalLineNumber()+" "+line.getFieldCount());
				Log.d("DownloadService", "First column of line: " + line.getField(0));
				long validity;
				// Each row must have at least twelve fields, indices 0 to 11, all trimmed; a
				// negative result is logged as a failed row, anything else is counted in against.
				validity = InfractionDictionary.DatabaseHelper.insertInfraction(line.getField(0).trim(),line.getField(1).trim(),line.getField(2).trim(),line.getField(3).trim(),line.getField(4).trim(),line.getField(5).trim(),line.getField(6).trim(),line.getField(7).trim(),line.getField(8).trim(),line.getField(9).trim(),line.getField(10).trim(),line.getField(11).trim());
				if(0>validity) {
					Log.e("DownloadService","unable to add : "+line.getField(0));
				} else {
					against++;
				}
				resultData = new Bundle();
				resultData.putInt("progress", progress);
				resultReceiver.send(8344, resultData);
				resultData=new Bundle();
				resultData.putString("msg","⏳ "+against+" infractions analysées…");
				resultReceiver.send(8333, resultData);
				
				notificationBuilder.setProgress((int) contentLength, progress, contentLength<=0);
				notificationBuilder.setContentText(against+" infractions analysées…");
				notificationManager.notify(R.string.app_name, notificationBuilder.build());
			}
			// Without a server length, the counted field bytes stand in; for example, 250,000
			// bytes become "lastLOF" 250000 and Math.round(250.0) shows "250 ko".
			if(contentLength<=0) contentLength=progress;
			resultData = new Bundle();
			resultData.putString("msg", "🆕 Finalisation…");
			resultReceiver.send(8333, resultData);
			
			Log.d("DownloadService", against + " infractions ajoutées/mises à jour !");
			Log.e("DownloadService","Doit supprimer les etat<=0 pr libérer ? ou les garder 1 mois ?");
			urlConnection.disconnect();
			final SharedPreferences.Editor edit = preferences.edit();
			edit.putLong("lastUpdate", System.currentTimeMillis());
			edit.putInt("lastLOF", (int) contentLength);
			// The value 5 matches the check in ActivitySplashscreen that otherwise zeroes
			// "lastLOF".
			edit.putInt("lastDB", 5);
			edit.putString("lastNb", against+" infractions téléchargées ("+Math.round(contentLength/1000.0)+" ko)");
			// commit() writes synchronously, so the values are stored before the broadcast and
			// before 8400 reaches the receiver.
			edit.commit();
			// Announces changes only when at least one row was stored.
			if(against>0)
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("serverInfo")
				.putExtra("chged",against + " infractions ont été mises à jour")
				);
		} catch (Exception e) {
				e.printStackTrace();
		}

	}

}

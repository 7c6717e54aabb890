/*
 * Implements the main search screen: it shows a keyword index, runs queries against
 * DictionaryProvider and lists the matching infractions or the saved favorites, and opens a detail
 * screen from the list. Queries arrive from the typed field, from index taps, from search or view
 * intents, or from speech recognition, and all of them pass through handleIntent() or
 * onQueryChanged() into search(). onResume() registers the local "serverInfo" receiver, starts
 * billing and calls reload(), which redraws the index and then replays getIntent(), so each
 * setIntent() call decides which search comes back after a pause. Several static fields (cursor,
 * queryStr, positionJetC, jetCOn, prefs, billingClient) hold state that other classes in the
 * package can reach. Purchase results reach purchaseListener, which passes confirmed ones to
 * handlePurchase() to be recorded in private preferences and consumed.
 */
package fr.evvator.stopinfraction;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import utils.FonctionsUtiles;
import utils.LaunchTasks;
import utils.LegalTerms;

import i1.e_2;
import i1.i_2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import setup.AppSetup;

public class MainSearchableDictionary extends Activity {

	/**
	 * The static view references are reassigned in each onCreate(), so they point at the views of
	 * the most recently created instance.
	 */
	protected static EditText searchField;
	protected ImageButton voiceSearch;
	/**
	 * Used as the context for the server message alert in the receiver and for AdHelper.showAds().
	 */
	static Activity currentActivity;
	private ListView list;
	protected static TextView txt;
	protected static TextView info;
	static ProgressBar pB;
	ArrayList<String> voiceResults;
	Button web;
	/**
	 * Shared result cursor, replaced by each search or favorites query; the long-click listener in
	 * search() reads rows from it by list position, so it must stay the cursor the adapter shows.
	 */
	protected static Cursor cursor;
	/**
	 * -1 when details are opened outside a result list; otherwise the tapped row's position in the
	 * search results or the favorites.
	 */
	protected static int positionJetC = -1;

	/**
	 * Current query text; showIndex() sets it to null, and onBackPressed() uses that to choose
	 * between leaving the app and going back to the index.
	 */
	protected static String queryStr;
	private BroadcastReceiver receiver;
	protected static SharedPreferences prefs;
	/**
	 * Stays empty until the asynchronous getToken() callback in onCreate() succeeds.
	 */
	protected static String fcmToken = "";
	/**
	 * marqueur de double lancement par intent
	 **/
	private String queryLastRecherche = "";
	/**
	 * When true and a search returns exactly one row, search() opens that row's details without a
	 * tap; handleIntent() sets it on every search or speech intent.
	 */
	static boolean jetCOn;
	/**
	 * Request code for the detail screen; onActivityResult() here only acts on code 17.
	 */
	final int CODE_TROUVER_DETAILS = 474;
	/**
	 * Lets the favorites menu item toggle between showFavorites() and showIndex().
	 */
	boolean favorisAffiches = false;

	/**
	 * Dispatches on the intent action; an intent with any other action, including the empty one
	 * set by the back and home handlers, changes nothing, so reload() then leaves the index on
	 * screen.
	 */
	private void handleIntent(Intent intent) {

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Intent pourContentProvider = new Intent(MainSearchableDictionary.this, DetailsInfractionActivity.class);
			pourContentProvider.setData(intent.getData());
			positionJetC = -1; // la suggestion s'ouvre seule, hors des résultats
			startActivity(pourContentProvider);
			// The search screen is closed once the detail screen has been started.
			finish();
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction()) || "com.google.android.gms.actions.SEARCH_ACTION".equals(intent.getAction())) {
			boolean individuelle = false;
			String query = intent.getStringExtra(SearchManager.QUERY);
			queryStr = query;

			// queryLastRecherche is only set on the speech paths, so a match marks a spoken query
			// whose single result may open directly; clearing it stops later replays of the same
			// intent by reload() from opening it again.
			if (queryLastRecherche == query) {
				individuelle = true;
				queryLastRecherche = ""; // ouverture automatique une seule fois
			}
			jetCOn = individuelle;
			search(query);
		} else if (RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(intent.getAction())) {
			ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			Log.d(getPackageName(), intent.toString());
			// A recognition intent without results is ignored and the current display stays.
			if (matches != null && !matches.isEmpty()) {
				String query = matches.get(0);
				queryStr = query;
				queryLastRecherche = query;
				jetCOn = true;

				search(query);

			}

		}
	}
	/*
	 * La méthode qui lance la recherche, sois par saisie clavier, sois par
	 * saisie vocale
	 */

	private void search(String query) {
		// Queries the provider with the text as the only selection argument; a null cursor is
		// handled as the no-results case.
		Log.d(getPackageName(), "Search for: " + query);
		// An empty query leaves the screen as it is; onQueryChanged() shows the index for empty
		// text instead of calling here.
		if (TextUtils.isEmpty(query))
			return;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setSubtitle("Recherche");
		queryStr = query;// Utilisé pour le bouton web lorsqu'aucun résultat
		cursor = getContentResolver().query(DictionaryProvider.CONTENT_URI, null, null, new String[] { query }, null);

		// No-results case: tapping the message starts submitInfraction(), the web button runs an
		// external search, and any earlier speech alternatives are listed so tapping one searches
		// again.
		if (cursor == null) {
			web.setVisibility(View.VISIBLE);
			txt.setText(getString(R.string.no_results, queryStr));
			txt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					submitInfraction();
				}
			});
			web.setText("Cliquez-ici pour rechercher \"" + queryStr.toUpperCase() + "\" sur Légimobile.fr");
			web.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uri.encode escapes the query for the URL, for example "code route" becomes
					// "code%20route".
					String url = "http://legimobile.fr/search?q=" + Uri.encode(queryStr);
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browse);
				}
			});
			// voiceResults keeps the last recognition's alternatives across later searches, and
			// the list is cleared when there are none.
			list.setAdapter(voiceResults == null ? null : new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, voiceResults));
			if (voiceResults != null) {
				list.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// Goes through onNewIntent() so the alternative becomes the current intent
						// and is replayed by reload().
						Intent provisoire = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, voiceResults.get(arg2));
						onNewIntent(provisoire);
					}
				});
			}
		} else {

			// Results case: the count and the query go into the header, and the fallback web
			// button is hidden.
			int nbReponses = cursor.getCount();
			txt.setText(getString(R.string.results, nbReponses, queryStr));
			txt.setOnClickListener(null);
			web.setVisibility(View.GONE);
			// on définit les mots clés saisis et affichés
			String[] from = { SearchManager.SUGGEST_COLUMN_TEXT_2,
					SearchManager.SUGGEST_COLUMN_TEXT_1 };
			// on définit les champs du listing
			int[] to = { R.id.word, R.id.definition };

			// for search mode :
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.result, cursor, from, to, 0);
			// displaying results dans 2 _TextView_
			list.setAdapter(adapter);
			// Typed searches call search() directly without touching jetCOn, so they keep whatever
			// the last intent set.
			list.setFastScrollEnabled(true);
			if (nbReponses == 1 && jetCOn) {
				// For example, a spoken query that returns one row opens its details at once; the
				// item id is the row's _id, which openDetails() appends to the provider URI.
				openDetails(list.getItemIdAtPosition(0));
			}

			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					positionJetC = arg2;
					// we store the selected position: arg2.
					openDetails(arg3);
				}
			});
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> listeView, View vue, final int position, final long id) {
					// Moves the shared cursor to the pressed row and sends its
					// SUGGEST_COLUMN_TEXT_2 value to TtsService as "spokenText".
					cursor.moveToPosition(position);
					int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
					Intent TTs = new Intent(getBaseContext(), TtsService.class);
					TTs.putExtra("spokenText", cursor.getString(index));
					startService(TTs);
					return true;
				}
			});
		}
	}

	/**
	 * The index is drawn first so that a current intent that matches no action leaves the index
	 * showing, while a search intent replaces it with results.
	 */
	protected void reload() {
		showIndex();
		handleIntent(getIntent());
	}

	/**
	 * When a network is connected, the submission page is checked on a worker thread and opened
	 * only on HTTP 200, and any exception falls back to email; with no network a dialog offers
	 * email.
	 */
	public void submitInfraction() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			// Android does not allow network access on the main thread, so the request runs on its
			// own thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						URL url = new URL("https://submissions.example/proposer.php");
						HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

						// getResponseCode() sends the request; a status other than 200 leaves the
						// screen unchanged.
						Log.e("stopinfraction", "Serveur: " + connection.getResponseCode());
						if (connection.getResponseCode() == 200) {
							Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://submissions.example/proposer.php"));
							startActivity(browse);
						}
					} catch (Exception e) {
						proposeByEmail();
						e.printStackTrace();
					}
				}
			}).start();

		} else {
			// Not cancelable, so the user must pick email or cancel.
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Soumettre une infraction:").setCancelable(false)
					.setMessage("Vous n'êtes pas connecté à Internet. Il est recommandé FORTEMENT d'utiliser le formulaire sur Internet pour ajouter une infraction.\n"
							+ "Si vous préférez continuer sans Internet il vous sera proposer de nous proposer votre infraction par email.\n"
							+ "Avant de soumettre une infraction, et pour éviter les doublons: merci de vous assurer qu'elle n'est pas déjà référencée.\n"
							+ "Pour cela, recherchez différents mots clés, l'article ou encore le natinf de l'infraction que vous souhaitez proposer.\n"
							+ "\nSi l'infraction est référencée mais comporte une erreur, annulez et signalez alors l'erreur via le menu de cette infraction.\n"
							+ "Si l'infraction n'existe pas dans nos bases, alors continuez en complétant tous les champs nécessaires à son référencement (intitulé, article...).")
					.setPositiveButton("Continuer par email", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							proposeByEmail();
						}
					}).setNegativeButton("Annuler", null).show();
		}

	}

	/**
	 * Does nothing but log unless purchase.e() returns 1; in that case it acknowledges the
	 * purchase if purchase.h() is false, stores a flag in preferences and then consumes it.
	 */
	void handlePurchase(Purchase purchase) {
		// 1 : achat confirmé
		if (purchase.e() == 1) {
			Log.d("billing", "Acheté: " + purchase.e() + " " + purchase.b());
			Toast.makeText(getApplicationContext(), "♥ Merci pour votre achat & soutien !", Toast.LENGTH_SHORT).show();
			if (!purchase.h()) {

				i1.a_2 acknowledgePurchaseParams = i1.a_2.b().b(purchase.f()).a();
				billingClient.a(acknowledgePurchaseParams, acknowledgeListener);

			}
		} else {
			Log.d("billing", "Achat non confirmé: " + purchase.e() + " " + purchase.b());
			return;
		}
		// commit() writes synchronously and returns whether the write succeeded, which is logged
		// below.
		SharedPreferences pref = getSharedPreferences("Rsp974", 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();

		// The key is built from the first element of purchase.d(): an element "x" gives the key
		// "bill_x".
		editor.putBoolean("bill_" + purchase.d().get(0), true); // Storing
		boolean commit = editor.commit();
		Log.d("billing", "Saved data " + purchase.d().get(0) + " in Private Pref = " + commit);
		// Consume the purchase for reuse the purchase flow.

		i1.d_2 consumeParams = i1.d_2.b().b(purchase.f())
						.a();
		e_2 listener = new e_2() {
			@Override
			public void a(com.android.billingclient.api.d_2 billingResult, String outToken) {
				// 0 : OK
				if (billingResult.b() == 0) {
					Log.d("billing", "Success of the consume operation: " + billingResult.a());
				}
			}
		};
		// The consume result only produces a log line on code 0, and other codes are silent.
		billingClient.b(consumeParams, listener);
	}

	private i1.b_2 acknowledgeListener;
	protected static com.android.billingclient.api.a_2 billingClient;
	/**
	 * Branches on billingResult.b(): 0 with a non-null list handles each purchase, 1 and 7 show a
	 * toast, and any other code is logged.
	 */
	private i_2 purchaseListener = new i_2() {
		@Override
		public void a(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases) {
			// 0 : OK, 1 : annulé par l'utilisateur, 7 : déjà possédé
			if (billingResult.b() == 0 && purchases != null) {
				for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
			} else if (billingResult.b() == 1) {
				Log.d("billing", "Achat annulé: " + billingResult.a());
				Toast.makeText(getApplicationContext(), "Achat annulé: quel dommage :'(", Toast.LENGTH_SHORT).show();
			} else if (billingResult.b() == 7) {
				String msg = "Item already owned !";
				// From Android N the first configured locale is read from the locale list; older
				// versions use the single legacy locale field.
				String language = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0).getLanguage() : getResources()
						.getConfiguration().locale.getLanguage(); // locale repéré par Android
				// new Locale("fr").getLanguage() is "fr", so only French-language devices get the
				// French message.
				if (language.equals(new Locale("fr").getLanguage())) {
					msg = "Vous l'avez déjà obtenu. N'est ce pas génial ?" + "\n♥ Merci pour votre soutien !";
				}

				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			} else {
				// Handle any other error codes.
				Log.e("billing", "ERREUR achat: " + billingResult.a());
			}
		}
	};

	/**
	 * Opens a chooser for mail apps with a blank form for the proposal in the body; if no app can
	 * handle it, a toast is shown.
	 */
	protected void sendEmail() {
		Log.i("Send email", "");
		String[] TO = { "contact@mail.example" };
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Proposer une nouvelle INFRACTION");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Intitulé: \n\n\nTexte(s) juridique(s): \n\n\nNatinf: \n\n\nSanction(s): \n\n\nLien (Legifrance...): \n");
		emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, "<b>Intitulé:</b> \n\n\nTexte(s) juridique(s): \n\n\nNatinf: \n\n\nSanction(s): \n\n\nLien (Legifrance...): \n");
		try {
			startActivity(Intent.createChooser(emailIntent, "Proposer une infraction"));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(MainSearchableDictionary.this, "Aucun client e-mail détecté", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Utilisé dans search()
	 */

	protected void openDetails(long arg3) {
		// Builds the provider URI for the row, for example id 42 gives CONTENT_URI followed by
		// "/42".
		Intent pourContentProvider = new Intent(getApplicationContext(), DetailsInfractionActivity.class);
		Uri res = Uri.withAppendedPath(DictionaryProvider.CONTENT_URI, String.valueOf(arg3));
		pourContentProvider.setData(res);
		try {
			startActivityForResult(pourContentProvider, CODE_TROUVER_DETAILS);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Favorites are stored in the "fav" preference as comma-separated row ids.
	 */
	public void showFavorites() {
		favorisAffiches = true;
		String allId = prefs.getString("fav", "");
		// For example "3,7,12" gives three ids; an empty preference still gives one empty id, so
		// ids.length is 1.
		String[] ids = allId.split(",");
		txt.setText("Vos favoris:");
		cursor = InfractionDictionary.queryFavorites(ids);
		if (cursor != null && cursor.getCount() > 0) {
			ActionBar actBarre = getActionBar();
			if (actBarre != null) {
				actBarre.setDisplayHomeAsUpEnabled(true);
				actBarre.setSubtitle(cursor.getCount() == 1 ? cursor.getCount() + " favori" : cursor.getCount() + " favoris");
			}
			String[] from = { SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_TEXT_1, "natinf" };
			int[] to = { R.id.word, R.id.definition, R.id.nat };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.result2, cursor, from, to, 0);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					positionJetC = arg2; // pagination dans les favoris
					Intent pourContentProvider = new Intent(getApplicationContext(), DetailsInfractionActivity.class);
					Uri res = Uri.withAppendedPath(DictionaryProvider.CONTENT_URI, String.valueOf(arg3));
					pourContentProvider.setData(res);
					startActivity(pourContentProvider);
				}
			});

			// For example 3 stored ids but 2 returned rows shows a warning for 1 favorite.
			int nbFavomaj = (ids.length - cursor.getCount());// valeur positive si des favoris n'existent plus
			if (nbFavomaj > 0) {
				Toast.makeText(this, nbFavomaj + " infraction(s) favorite(s) n'existe(nt) plus !", Toast.LENGTH_LONG).show();
			}

		} else {
			// With no favorite rows, showIndex() also resets favorisAffiches to false.
			Toast.makeText(MainSearchableDictionary.this, "Aucune infraction actuellement ajoutée aux favoris !", Toast.LENGTH_LONG).show();
			showIndex();
		}
	}

	/**
	 * Clearing the field fires the TextWatcher, which calls onQueryChanged() and so showIndex()
	 * again; the length check stops that nested call from clearing the field a second time.
	 */
	public void showIndex() {
		favorisAffiches = false;
		if (searchField.getText().length() > 0)
			searchField.setText("");

		// Marks the index state that onBackPressed() tests.
		queryStr = null;
		web.setVisibility(View.GONE);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setSubtitle(InfractionDictionary.DatabaseHelper.countEntries() + " infractions");

		Cursor curCat = InfractionDictionary.queryThemes();

		// A null themes cursor is shown as "no data yet" and the list is emptied.
		if (curCat == null) {
			txt.setText("Aucune infraction !\n"
					+ "Merci de patienter le temps du téléchargement des données en arrière plan (requiert une connexion Internet)\n"
					+ "Cette opération peut prendre plusieurs longues minutes selon votre débit Internet.");
			list.setAdapter(null);
		} else {
			// The final copy lets the click listener move through the themes cursor.
			final Cursor themes = curCat;
			int nbCat = curCat.getCount();
			txt.setText("Index: (" + nbCat + " mots clés)");
			String[] from = new String[] { "theme" };
			int[] to = new int[] { R.id.word };
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.categorie, curCat, from, to, 0);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// arg2 => position de l'élément sélectionné
					themes.moveToPosition(arg2);
					// The first column of the theme row becomes the query, sent through
					// onNewIntent() so it is also replayed on resume.
					Intent provisoire = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, themes.getString(0));
					onNewIntent(provisoire);
				}
			});
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> listeView, View vue, final int position, final long id) {
					// Returns false so a long press on a theme is not consumed; this replaces the
					// speech listener left by a previous search.
					return false;
				}
			});

		}
	}

	public void proposeByEmail() {
		sendEmail();// réflexion sur une soumission par email
	}

	/**
	 * Called on every text change and on Enter, so each keystroke runs a full provider query, and
	 * an empty field goes back to the index.
	 */
	public void onQueryChanged() {
		if (searchField.getText().length() > 0) {
			search(searchField.getText().toString());
		} else
			showIndex();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 17 is the request code used by startVoiceRecognition().
		if (requestCode == 17 && resultCode == RESULT_OK) {// 17 --> dans startVoiceRecognition()
			voiceResults = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			queryLastRecherche = voiceResults.get(0);// 1er résultat de reconnaissance de voix

			Intent provisoire = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, queryLastRecherche);
			setIntent(provisoire); // recherche lancée par onResume, qui suit
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// A null or blank query means the index is shown, so back leaves; otherwise it returns to
		// the index.
		if (queryStr == null || queryStr.trim().equals("")) {
			finish(); // on quitte l'application
		} else {
			setIntent(new Intent()); // la recherche quittée n'est plus relancée par onResume
			showIndex();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.search);
		currentActivity = this;

		pB = (ProgressBar) findViewById(R.id.progressBar);
		txt = (TextView) findViewById(R.id.text);
		info = (TextView) findViewById(R.id.info);
		list = (ListView) findViewById(R.id.list);
		web = (Button) findViewById(R.id.web);
		searchField = (EditText) findViewById(R.id.search);
		voiceSearch = (ImageButton) findViewById(R.id.speak);
		list.setFastScrollEnabled(true);

		// Explicit broadcast to ReceiverForUpdates asking it to update the data.
		sendBroadcast(new Intent(getApplicationContext(), ReceiverForUpdates.class).setAction("net.rsp974.stopinfraction.UPDATE_DATA"));

		// Receives "serverInfo" local broadcasts while resumed: "chged" is shown as a toast,
		// "msgServer" as an alert, and the screen is then redrawn by reload().
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("DataChanged", "Retour de DownloadService reçu " + intent.getAction());
				CharSequence charSeq = intent.getCharSequenceExtra("chged");
				if (!TextUtils.isEmpty(charSeq)) {
					Toast.makeText(getApplicationContext(), charSeq, Toast.LENGTH_LONG).show();
				}
				charSeq = intent.getCharSequenceExtra("msgServer");
				if (!TextUtils.isEmpty(charSeq)) {
					FonctionsUtiles.alert(currentActivity, charSeq.toString());

				}

				reload();
			}

		};

		TextView nb = (TextView) findViewById(R.id.nb);
		nb.setText("Copyright © 2011-" + Calendar.getInstance().get(Calendar.YEAR) + " " + getString(R.string.app_name));

		// queryStr is static, so it can still hold a query from an earlier instance in the same
		// process when this runs.
		if (!TextUtils.isEmpty(queryStr)) {
			getActionBar().setHomeButtonEnabled(true);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				onQueryChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// META-METHODE OBLIGÉE
			}

			@Override
			public void afterTextChanged(Editable s) {
				// META-METHODE OBLIGÉE
			}
		});
		searchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-down of Enter or Search runs the query, and the event is consumed
				// so the key-up does not run it again.
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
					onQueryChanged();
					return true;
				}

				return false;
			}
		});
		searchField.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (arg0.getId() == searchField.getId()) {
					if (!hasFocus) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
					}

				}
			}
		});
		// storeOK is true only when the installer package name is non-empty; the topic
		// subscription is then set to match that result.
		boolean storeOK = false;
		try {
			String installer = getPackageManager().getInstallerPackageName(getPackageName());
			storeOK = !TextUtils.isEmpty(installer);// Le magasin d'application est repéré
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!storeOK) {
			FirebaseMessaging.getInstance().subscribeToTopic("installed_hors_Google");
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name).setCancelable(true)
					.setMessage("Cette application ne semble pas provenir du Google Play Store.\n"
							+ "Pour votre sécurité et afin de toujours bénéficier de la dernière mise à jour il est vivement recommandé d'installer " + getString(R.string.app_name)
							+ " uniquement depuis le Play Store.").setPositiveButton(android.R.string.ok, null).show();
		} else {
			FirebaseMessaging.getInstance().unsubscribeFromTopic("installed_hors_Google");
		}

		LaunchTasks.run(this);

		LegalTerms.show(this);
		// The count falls back to the older "TIMES" key when "launchedCount" is absent, then to 0;
		// for example TIMES 5 with no launchedCount stores 6.
		long nb_lancements = prefs.getLong("launchedCount", prefs.getLong("TIMES", 0));
		prefs.edit().putLong("launchedCount", nb_lancements + 1).apply();

		try {
			// The token arrives asynchronously and is stored in fcmToken only on success.
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(Task<String> task) {
					if (!task.isSuccessful()) {
						System.out.println("--------------------------");
						System.out.println(" " + task.getException());
					} else {
						fcmToken = task.getResult();
						String msg = "GET TOKEN reçu";
						System.out.println("--------------------------");
						System.out.println(" " + msg);
					}
					System.out.println("--------------------------");
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppSetup.init(MainSearchableDictionary.this);

		AdHelper.showAds(currentActivity);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setIntent(new Intent()); // la recherche quittée n'est plus relancée par onResume
			showIndex();
			return true;
		case R.id.add:
			submitInfraction();
			return true;
		case R.id.fav:
			// The icon is swapped together with the list, so it shows which list the next tap will
			// show.
			if (favorisAffiches) {
				showIndex();
				item.setIcon(R.drawable.ic_action_nolike);
			} else {
				showFavorites();
				item.setIcon(R.drawable.ic_action_like);
			}
			return true;
		case R.id.pref:
			onPref(null);
			return true;
		case R.id.search:
			onSearchClick(null);
			return true;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Making the intent current lets reload() on the next resume replay this search.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(getPackageName(), "pause");
		// Unregistered on pause to pair with the registration in onResume(), so server updates
		// only redraw a visible screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	public void onPref(View view) {
		startActivity(new Intent(getApplicationContext(), Preferences.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(getPackageName(), "resume");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("serverInfo"));
		BillingHelper.startBilling(getApplicationContext());
		// Replays getIntent(), which the handlers above change or clear before the next resume.
		reload();
	}

	/**
	 * Clicking the magnifier opens the system search dialog, and its result comes back as an
	 * ACTION_SEARCH intent through onNewIntent().
	 */
	public void onSearchClick(View view) {
		// si click sur la loupe équivaut recherche dans cette activité
		onSearchRequested();
		jetCOn = false;

	}

	/**
	 * Asks for free-form recognition in French; onActivityResult() receives the matches under
	 * request code 17.
	 */
	public void startVoiceRecognition(View v) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Specify free form of language recognition
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.FRENCH.toString());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_hint));
		// To send an Intent
		try {
			startActivityForResult(intent, 17);
		} catch (ActivityNotFoundException a) {
			Toast.makeText(getApplicationContext(), "Votre appareil ne semble pas supporter la reconnaissance vocale.", Toast.LENGTH_SHORT).show();
		}
	}
}

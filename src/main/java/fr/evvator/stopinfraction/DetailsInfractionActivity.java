/*
 * Shows one offence entry from a cursor row, turns its fine class into labels, amounts and a
 * background colour, and lets the user page through, share, speak, favourite or report it.
 * onCreate queries the content URI from the launching intent, or switches to the shared search
 * cursor from MainSearchableDictionary at its stored position. showEntry then fills the detail
 * views from the row at position. nextPage, previousPage and swipes only change position and call
 * showEntry again. showEntry also rebuilds the text that say reads and the favourite key, and the
 * screenshot file written on focus or by shareImg is removed in onDestroy.
 */
package fr.evvator.stopinfraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Registered as the long-click listener on each detail TextView in showEntry, so onLongClick reads
 * that one view aloud.
 */
public class DetailsInfractionActivity extends Activity implements View.OnLongClickListener {
    /**
     * Reloaded from preferences by updateFavoriteIcon before each use: favorites holds the stored
     * comma-terminated id list and favoriteKey holds the current id followed by a comma.
     */
    protected String favorites, favoriteKey;
    TextView wordView, definitionView, natinfView, natinf2View;
    /**
     * Link of the current row; only values starting with http underline the title and are opened
     * directly by view_more.
     */
    String url = "";
    /**
     * Accumulator filled by collectText; shareText empties it before each walk because collectText
     * only appends.
     */
    private String collectedText = "";
    /**
     * spokenText is rebuilt by showEntry for each row and read by say; entryId is the row's id
     * column, used for the favourite key.
     */
    String spokenText, entryId;
    SharedPreferences preferences;
    Bitmap snapshot;
    /**
     * Screenshot file in the app's internal files directory, set by saveScreenshot and deleted in
     * onDestroy.
     */
    File imageFile;
    /**
     * Row index into cursor; nextPage and previousPage change it before showEntry moves the cursor
     * there.
     */
    int position = 0;
    final String imageFileName = "stopinfractions.jpg";

    private GestureDetector gestureDetector;
    /**
     * cursor is the one displayed; searchCursor is the shared search cursor, kept so forward
     * swipes can be bounded by its count.
     */
    private Cursor cursor, searchCursor;

    /**
     * Outer view that is captured in screenshots, animated on page changes and tinted by
     * showEntry.
     */
    View mainView;

    /**
     * Reencode the given bitmap as PNG
     *
     * @param bm      the given bitmap to reencode
     * @param quality ranges from 0 to 100
     * @return the decoded reencoded bitmap
     */
    private Bitmap reencodeBitmap(Bitmap bm, int quality) {
        // PNG is lossless, so compress ignores the quality argument; the round trip through bytes
        // yields a new, separately decoded bitmap.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, quality, bs);
        byte[] b = bs.toByteArray();

        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    /**
     * Replace abbreviations by their full name
     *
     * @param v Contenu à reformater
     * @return  Contenu reformaté
     */
    private String expandAbbreviations(String v) {
        // Replacement order matters: the longer C.P.P. and CPP forms run before C.P. and CP,
        // otherwise C.P.P. would first turn into Code PénalP. Example: "Art. R413-17 C.R." becomes
        // "Art. R413-17 Code de la Route".
        return v.replaceAll("C\\.ROUTE", "Code de la Route")
                .replaceAll("C\\.R\\.", "Code de la Route")
                .replaceAll("C\\.S\\.P\\.", "Code de la Santé Publique")
                .replaceAll("C\\.P\\.P\\.", "Code de Procédure Pénale")
                .replaceAll("CPP", "Code de Procédure Pénale")
                .replaceAll("C\\.P\\.", "Code Pénal")
                .replaceAll("CP", "Code Pénal")
                .replaceAll("C\\.d\\.A.", "Code des Assurances")
                .replaceAll("C\\.A\\.S\\.F\\.", "Code de l'action sociale et des familles")
                .replaceAll("C\\.G\\.I\\.", "Code Général des Impôts")
                .replaceAll("C\\.Env\\.", "Code de l'Environnement")
                .replaceAll("C\\.F\\.", "Code forestier")
                .replaceAll("C\\.S\\.I\\.", "Code de la Sécurité Intérieure")
                .replaceAll("CSI", "Code de la Sécurité Intérieure")
                .replaceAll("C\\.E\\.S\\.E\\.D\\.A\\.", "Code d'entrée, de séjour des étrangers et du droit d'asile");
    }

    /**
     * Collect all non-empty TextViews' content into the text to share
     *
     * @param vg
     * @return
     */
    private TextView collectText(final ViewGroup vg) {
        // Walks the view tree depth first and in layout order, descending into nested groups and
        // appending each non-empty TextView's text plus a blank line to collectedText.
        TextView tv = null;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof TextView) {
                TextView child = (TextView) v;
                if (child.getText().length() > 0) {
                    Log.d("ids", child.getContentDescription() + " " + child.getText());
                    collectedText += child.getText() + "\n\n";
                }
            } else if (v instanceof ViewGroup) {
                tv = collectText((ViewGroup) v);
                if (tv != null)
                    return tv;
            }
        }
        return tv;
    }

    /**
     * Make an application screen shot and store it in internal directory
     */
    public void saveScreenshot() {
        // Called each time the window gains focus, and by shareImg before it sends the file, so the
        // shared image shows the entry on screen.
        snapshot = captureView(findViewById(R.id.mainView));
        // The name is fixed, so each call overwrites the previous screenshot instead of adding a
        // new file.
        imageFile = new File(getFilesDir(), imageFileName); // internal dir
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            // Written as JPEG at quality 68 to imageFile, the file that shareImg sends.
            snapshot.compress(Bitmap.CompressFormat.JPEG, 68, out);
            out.flush();
            out.close();
            // deleteOnExit is a second cleanup path alongside the delete in onDestroy.
            imageFile.deleteOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the favorite icon
     *
     * @return TRUE if entry is in favorites
     */
    protected boolean updateFavoriteIcon() {
        // Defaults to an empty list when nothing was saved; no key matches an empty list, so the
        // entry then counts as not a favourite.
        favorites = preferences.getString("fav", "");
        // Favorites are stored as one comma-terminated list such as "12,45,". The key "12," is
        // looked up and removed as a whole id, behind a comma or at the start of the list.
        favoriteKey = entryId + ",";

        ImageButton fav = (ImageButton) findViewById(R.id.fav_button);
        // The leading comma lets the first id match too, and the trailing comma of the key stops
        // partial matches. With list "112,45," and key "12,", ",112,45," does not contain ",12,",
        // so id 12 is not mistaken for 112.
        if (!("," + favorites).contains("," + favoriteKey)) {
            fav.setImageResource(R.drawable.ic_action_nolike);
            return false;
        } else {
            fav.setImageResource(R.drawable.ic_action_like);
            return true;
        }
    }

    /**
     * Ask whether to share the entry as an image or as text
     */
    public void dialogShare(View view){
        // Item 0 (Image) goes to shareImg; any other index, here only Texte, goes to shareText,
        // which itself falls back to the image for non-premium users.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_share);
        builder.setTitle("Partager:");

        builder.setItems(new CharSequence[]
                        {"Image", "Texte"},
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            shareImg(null);
                        } else {
                            shareText();
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Search on legimobile
     */
    public void searchLegifrance() {
        // The title is encoded with Uri.encode, so spaces and accents survive in the query string.
        openUrl("http://legimobile.fr/search?q=" + Uri.encode(wordView.getText().toString()));
    }

    /**
     * Send an e-mail with error report
     *
     * @param view
     */
    public void error(View view) {
        // The time of the last update check comes from preferences; with no stored value the
        // default 0 formats as the epoch start.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy à HH:mm.ss");
        String dateString = sdf.format(new Date(preferences.getLong("lastCheckUpdate", 0)));
        String version = "";
        // If the package lookup fails, version stays empty and the mail is still prepared.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "v." + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The message/rfc822 type targets mail apps. The body carries the definition, then a
        // debugging block with the last update, the version and the token held by
        // MainSearchableDictionary.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@stopinfractions.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                this.getString(R.string.app_name) + ": ERREUR " + natinfView.getText());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                "Merci de signaler le(s) erreur(s) rencontrée(s) avec l'infraction suivante:\n\n" + definitionView.getText()
                        + "\r\n\r\n\r\n---\r\nDébogage: ne pas toucher ci-dessous SVP\r\nDernière MAJ: " + dateString + "\r\n" + version
                        + "\r\nF:" + MainSearchableDictionary.fcmToken);
        startActivity(emailIntent);
    }

    /**
     * Toggle the current entry in favorites
     *
     * @param view favorite button
     */
    public void fav(View view) {
        String message;
        // updateFavoriteIcon must run first, because it reloads favorites and favoriteKey from
        // preferences. The toggle below writes back that fresh list with the key appended, or with
        // the whole id removed.
        if (!updateFavoriteIcon()) {
            // Appending keeps the comma-terminated format: list "45," plus key "12," gives
            // "45,12,".
            preferences.edit().putString("fav", favorites + favoriteKey).apply();
            ((ImageButton) view).setImageResource(R.drawable.ic_action_like);
            message = "Ajouté à vos favoris !";
        } else {
            // Removal traced with list "12,45," and key "12,": ",12,45," becomes ",45," after
            // replace, and substring(1) drops the added comma, leaving "45,".
            preferences.edit().putString("fav", ("," + favorites).replace("," + favoriteKey, ",").substring(1)).apply();
            ((ImageButton) view).setImageResource(R.drawable.ic_action_nolike);
            message = "Retiré de vos favoris !";
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delete temporary image
     */
    @Override
    public void onDestroy() {
        // Removes the screenshot written by saveScreenshot; the null check covers an activity
        // closed before it ever gained focus.
        if (imageFile != null) {
            if (imageFile.exists() && imageFile.isFile()) {
                imageFile.delete();
            }
        }
        super.onDestroy();
    }

    /**
     * Capture a live screenshot
     *
     * @param v View to capture
     * @return Bitmap from View
     */
    public Bitmap captureView(View v) {

        // Uses the measured size, so the view must already be laid out; Bitmap.createBitmap throws
        // on a zero width or height.
        int width = v.getMeasuredWidth();
        int height = v.getMeasuredHeight();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(b);
        // Laying the view out at the origin and drawing it renders it into the bitmap regardless
        // of where it sits on screen.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(canvas);

        // The ARGB_8888 capture is passed through reencodeBitmap before it is returned.
        return reencodeBitmap(b, 70);
    }

    @Override
    public boolean onLongClick(View v) {
        // Only TextViews are registered in showEntry, which this cast relies on. The spoken text
        // is the view's content description followed by its text. Returning false leaves the long
        // click unconsumed.
        TextView tv = (TextView) v;
        Intent intent = new Intent(getBaseContext(), TtsService.class);
        intent.putExtra("spokenText", tv.getContentDescription() + " " + tv.getText());
        startService(intent);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items call the same handlers as the on-screen buttons, with a null view; unknown
        // ids return false so the framework can handle them.
        switch (item.getItemId()) {
            case R.id.error:
                error(null);
                return true;
            case R.id.say:
                say(null);
                return true;
            case R.id.share:
                shareImg(null);
                return true;
            case R.id.legi:
                searchLegifrance();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Launch tts Android sound engine
     *
     * @param view
     */
    public void say(View view) {
        // The expansion is stored back into spokenText, so it persists until showEntry rebuilds
        // the text; TtsService receives it through the spokenText extra.
        spokenText = spokenText.replaceAll("TA ", "Timbre amende ");

        Intent intent = new Intent(this, TtsService.class);
        intent.putExtra("spokenText", spokenText);
        startService(intent);
    }

    /**
     * Share current entry as an image
     */
    public void shareImg(View view) {
        // The screenshot is retaken here, so the image matches what is on screen at share time.
        saveScreenshot();
        // The authority must match a FileProvider declared for this package whose paths cover the
        // files directory, or getUriForFile throws.
        Uri screenshotUri = FileProvider.getUriForFile(this, "fr.evvator.stopinfraction.fileprovider", imageFile);
        grantUriPermission(getPackageName(), screenshotUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        // The subject falls back to the bare app name when the entry has no NATINF number.
        share.putExtra(Intent.EXTRA_SUBJECT,
                TextUtils.isEmpty(natinfView.getText()) ?
                        getString(R.string.app_name) :
                        (getString(R.string.app_name) + ": NATINF " + natinfView.getText())
        );
        // Add data to the intent, the receiving app will decide what to do with it.
        share.putExtra(Intent.EXTRA_TEXT, "Ci-joint une infraction qui pourrait t'intéresser.\n\n" +
                "Attention ces informations sont données à titre indicatif et ne présentent aucune valeur légale ou officielle. " +
                "Elles ne sauraient engager ma responsabilité ou celle de l'auteur de \"" + getString(R.string.app_name)
                + "\", d'où proviennent ces informations.\n\n" + getString(R.string.app_name) + " est disponible gratuitement sur le Play Store https://play.google.com/store/apps/details?id="
                + getPackageName() + "\nOu depuis tout navigateur Internet https://stopinfractions.example");
        share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
        startActivity(share);
    }

    protected void shareText() {
        // Non-premium users get a toast and the image share instead, so text sharing is reached
        // only by premium users.
        if (!BillingHelper.isPremium(this)) {
            Toast.makeText(getBaseContext(), "Version PRO uniquement !", Toast.LENGTH_LONG).show();
            shareImg(null);
            return;
        }

        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        // Add data to the intent, the receiving app will decide what to do with it.
        collectedText = "";
        // Walks the parent layout, so the shared text holds each non-empty text view in it, in
        // layout order.
        collectText((ViewGroup) findViewById(R.id.parent));

        share.putExtra(Intent.EXTRA_TEXT, "Voici une infraction susceptible de vous intéresser.\n\n" +
                this.collectedText +
                "\n\nAttention ces informations sont données à titre indicatif et ne présentent aucune valeur légale ou officielle. " +
                "Elles ne sauraient engager la responsabilité de l'auteur de l'application Android \"" + getString(R.string.app_name)
                + "\", d'où proviennent ces informations.\n\n" + "https://play.google.com/store/apps/details?id="
                + getPackageName());
        startActivity(share);
    }

    /**
     * Show next entry
     *
     * @param view
     */
    protected void nextPage(View view) {
        // There is no bound check here; the next button is disabled on the last row and the swipe
        // handler checks the count before calling.
        position++;

        Animation animSlide = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_right);
        mainView.startAnimation(animSlide);

        showEntry(true);
    }

    public void openUrl(String url) {
        // FLAG_ACTIVITY_NEW_TASK starts the viewer as its own task.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Show previous entry
     *
     * @param view
     */
    protected void previousPage(View view) {
        // Mirrors nextPage, sliding in from the left; the previous button is disabled at position
        // 0 and the swipe handler checks position > 0.
        position--;

        Animation animSlide = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_in_left);
        mainView.startAnimation(animSlide);

        showEntry(true);
    }

    /**
     * Display current entry
     */
    protected void showEntry(boolean changed) {
        // Does nothing when there is no cursor, the position is out of range or the cursor is
        // closed, which leaves the previous content on screen.
        if (cursor != null && cursor.moveToPosition(position) && !cursor.isClosed()) {

            // Views and listeners are looked up again on every call. wordView, definitionView,
            // natinfView and natinf2View are kept in fields because other methods read them.
            wordView = (TextView) findViewById(R.id.word);
            wordView.setOnLongClickListener(this);
            wordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view_more(v);
                }
            });
            definitionView = (TextView) findViewById(R.id.definition);
            definitionView.setOnLongClickListener(this);
            TextView repressionView = (TextView) findViewById(R.id.repression);
            repressionView.setOnLongClickListener(this);
            TextView avisView = (TextView) findViewById(R.id.avis);
            avisView.setOnLongClickListener(this);
            TextView nbView = (TextView) findViewById(R.id.nb);
            nbView.setOnLongClickListener(this);
            natinfView = (TextView) findViewById(R.id.natinf);
            natinfView.setOnLongClickListener(this);
            natinf2View = (TextView) findViewById(R.id.natinf2);
            natinf2View.setOnLongClickListener(this);
            TextView complView = (TextView) findViewById(R.id.compl);
            complView.setOnLongClickListener(this);

            // This local parent layout shadows the mainView field; the field is reached below as
            // this.mainView.
            RelativeLayout mainView = (RelativeLayout) findViewById(R.id.parent);
            TextView copyrightView = (TextView) findViewById(R.id.copy);

            TextView pageView = (TextView) findViewById(R.id.page);

            // Abbreviations in the title are expanded; the definition is shown as stored.
            wordView.setText(expandAbbreviations(
                    cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1))));
            definitionView.setText(
                    cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            natinfView.setText(cursor.getString(cursor.getColumnIndex("natinf")));
            complView.setText(cursor.getString(cursor.getColumnIndex("mesure")));
            copyrightView.setText("© " + Calendar.getInstance().get(Calendar.YEAR) + " " + getString(R.string.app_name));
            url = cursor.getString(cursor.getColumnIndex("url"));
            entryId = cursor.getString(cursor.getColumnIndex("id"));
            String rq =  cursor.getString(cursor.getColumnIndex("rq"));
            // Remark
            if(!TextUtils.isEmpty(rq)) {
                // A remark gets an information emoji prefix; an empty remark clears the text,
                // which later hides the remark block.
                nbView.setText("\u2139\uFE0F "+rq);
            }
            else {
                nbView.setText("");
            }
            // Natinf 2nd delict
            natinf2View.setText( cursor.getString(cursor.getColumnIndex("natinf_auvol")) );
            // A second NATINF applies only when it is set and not "0". Both numbers then get HTML
            // labels: interception for the first and "à la volée" for the second.
            String natinf2 = cursor.getString(cursor.getColumnIndex("natinf_auvol"));
            natinf2 = natinf2.trim();
            if (!TextUtils.isEmpty(natinf2) &&
                    !natinf2.equals("0")
            ) {
                natinf2View.setVisibility(View.VISIBLE);
                natinf2View.setText(Html.fromHtml("<small>Si \"à la volée\":</small><br><b>" + natinf2View.getText() + "</b>"));
                natinfView.setText(Html.fromHtml("<small>Si interception:</small><br><b>" + natinfView.getText() + "</b>"));
            } else {
                // INVISIBLE rather than GONE keeps the slot's space in the layout.
                natinf2View.setVisibility(View.INVISIBLE);
                natinf2View.setText("");
            }

            // Refreshes favoriteKey for this row's id, so the favourite button matches the new
            // entry.
            updateFavoriteIcon();

            // An http link underlines the title to show that tapping it opens the link through
            // view_more.
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                wordView.setText(Html.fromHtml("<u>" + wordView.getText() + "</u>"));
            }

            LinearLayout pagination = (LinearLayout) findViewById(R.id.pagination);
            // Pagination is hidden for zero or one rows. Otherwise prev is disabled on the first
            // row and next on the last. Example: position 2 of 5 rows shows "3/5" with both
            // buttons enabled.
            if (cursor.getCount() <= 1) {
                pagination.setVisibility(View.GONE);
            } else {
                pagination.setVisibility(View.VISIBLE);

                Button buttonPrev = (Button) findViewById(R.id.prev);
                if (position == 0) {
                    buttonPrev.setEnabled(false);
                } else {
                    buttonPrev.setEnabled(true);
                }

                Button buttonNext = (Button) findViewById(R.id.next);
                if (position + 1 == cursor.getCount()) {
                    buttonNext.setEnabled(false);
                } else {
                    buttonNext.setEnabled(true);
                }

                pageView.setText((position + 1) + "/" + cursor.getCount());
            }
            String repressionValue = cursor.getString(cursor.getColumnIndex("support"));
            repressionValue = repressionValue.trim();
            repressionView.setText(repressionValue);
            TextView paiementView = (TextView) findViewById(R.id.paiement);
            String paiement = "";

            boolean isCodeOffence = false;
            // Values whose first two characters are C0 to C5 are contravention classes. The suffix
            // .V, .O, .B or .J picks the stamp colour, and "bis" anywhere picks the reduced amount
            // and the 15-day deadline. Example: "C4.J" gives the yellow-stamp label with Cas 4 on
            // a second line, 135€, 45 days plus the radar extension, and a yellow background.
            if (repressionValue.length() >= 2 && repressionValue.substring(0, 2).matches("^C[0-5]")) {
                // Code offence classification detection
                isCodeOffence = true;
                String amende = "PVe ou Timbre-amende";
                if (repressionValue.endsWith(".V")) {
                    amende += " vert";
                } else if (repressionValue.endsWith(".O")) {
                    amende += " orange";
                } else if (repressionValue.endsWith(".B")) {
                    amende += " blanc";
                } else if (repressionValue.endsWith(".J")) {
                    amende += " jaune";
                }
                // Classe = C1, C2, etc.
                if (repressionValue.startsWith("C0")) {
                    amende += "\nCas piéton";
                    paiement += "Amende forfaitaire: 4€";
                } else if (repressionValue.startsWith("C1")) {
                    amende += "\nCas 1";

                    // Class 1 with the green suffix costs 17€; any other class 1 value costs 11€.
                    if (repressionValue.endsWith(".V")) {
                        paiement += "Amende forfaitaire: 17€";
                    } else {
                        paiement += "Amende forfaitaire: 11€";
                    }
                } else if (repressionValue.startsWith("C2")) {
                    amende += "\nCas 2";
                    // Example: "C2bis.B" labels the stamp blanc, appends bis after Cas 2, charges
                    // 22€, gets the 15-day deadline and a white background.
                    if (!repressionValue.contains("bis")) {
                        paiement += "Amende forfaitaire: 35€";
                    } else {
                        paiement += "Amende forfaitaire: 22€";
                        amende += "bis";
                    }
                } else if (repressionValue.startsWith("C3")) {
                    amende += "\nCas 3";
                    if (!repressionValue.contains("bis")) {
                        paiement += "Amende forfaitaire: 68€";
                    } else {
                        paiement += "Amende forfaitaire: 45€";
                        amende += "bis";
                    }
                } else if (repressionValue.startsWith("C4")) {
                    amende += "\nCas 4";
                    if (!repressionValue.contains("bis")) {
                        paiement += "Amende forfaitaire: 135€";
                    } else {
                        paiement += "Amende forfaitaire: 90€";
                        amende += "bis";
                    }
                } else if (repressionValue.startsWith("C5")) {
                    amende += "\n5e classe";
                    paiement += "Amende pénale dont le montant décidé par un juge ne peut dépasser 1 500€ (ou 3 000€ s'il s'agit d'une récidive).";
                }
                repressionView.setText(amende);
                // The deadline depends only on "bis" and is appended for every class, including
                // after the judge text of class 5.
                paiement += repressionValue.contains("bis") ? "\nA payer sous 15 jours ouvrables." : "\nA payer sous 45 jours ouvrables sous peine de majoration.";
                if (repressionValue.endsWith(".J")) { // jaune
                    paiement += " Ce délai est rallongé de 15 jours supplémentaires uniquement pour les infractions relevées par radar automatique.";
                }
            } /* FPS */ else if (repressionValue.toLowerCase().startsWith("fps")) {
                // FPS values, matched case-insensitively, keep their raw text in repressionView
                // and only get this explanation as payment text.
                paiement += "Forfait Post-Stationnement (FPS) il s'agit d'une redevance dressée par des ASVP, agents assermentés de prestataires privés.\n" +
                        "Montant variable selon la commune, il peut être minoré en cas de paiement effectué sous les quelques jours. " +
                        "Son montant maximum ne peut être supérieur au montant de la redevance due pour la durée maximale de stationnement prévue.";
            } /* AFD */ else if (repressionValue.toLowerCase().startsWith("afd")) {
                // Upper-casing lets the amount suffix match regardless of case. The suffix after
                // the hyphen picks the amount, so "afd-300" gives 300€; any other suffix gets the
                // generic range text.
                repressionValue = repressionValue.toUpperCase();
                repressionView.setText("Amende Forfaitaire Délictuelle");
                if (repressionValue.endsWith("-300")) {
                    paiement += "Amende: 300€ (250€ minorée, 600€ majorée)";
                } else if (repressionValue.endsWith("-200")) {
                    paiement += "Amende: 200€ (150€ minorée, 400€ majorée)";
                } else if (repressionValue.endsWith("-500")) {
                    paiement += "Amende: 500€ (400€ minorée, 1000€ majorée)";
                } else if (repressionValue.endsWith("-800")) {
                    paiement += "Amende: 800€ (640€ minorée, 1600€ majorée)";
                } else {
                    paiement += "Amende délictuelle (montant inconnu - fixé en fonction de la gravité du délit entre 150 et 3000€)";
                }
                paiement += "\nL'amende est minorée si elle est payée sous les 15 jours (30j. si télépaiement), et majorée au delà de 45 jours (60j. si télépaiement).\n";

                paiement += "⚠ La procédure AFD n'est pas applicable:" +
                        "\n-si commis par un mineur" +
                        "\n-ou, si récidive légale" +
                        "\n-ou, si une autre infraction simultanée ne pouvant donner lieu à une amende forfaitaire.";
            }

            paiementView.setText(paiement);
            // The payment block is hidden when no branch added text, as for values that are not C,
            // FPS or AFD forms.
            paiementView.setVisibility(paiement.trim().equals("") ? View.GONE : View.VISIBLE);


            // Background color based on the fine stamp colour
            int backgroundColor = 0xFFCCCCCC; // lightgrey
            // The colour is read back from the label built above, so only code offences with a
            // stamp-colour suffix move away from the grey default.
            if (isCodeOffence && repressionView.getText().toString().toLowerCase().contains(" jaune")) {
                backgroundColor = Color.YELLOW;
            } else if (isCodeOffence && repressionView.getText().toString().toLowerCase().contains(" vert")) {
                backgroundColor = Color.GREEN;
            } else if (isCodeOffence && repressionView.getText().toString().toLowerCase().contains(" blanc")) {
                backgroundColor = Color.WHITE;
            } else if (isCodeOffence && repressionView.getText().toString().toLowerCase().contains(" orange")) {
                backgroundColor = Color.rgb(255, 140, 0);
            }
            // Both the outer view field and the local parent layout receive the colour.
            this.mainView.setBackgroundColor(backgroundColor);
            mainView.setBackgroundColor(backgroundColor);

            // Display theme category icon
            int idDrawable = 0;
            // The theme is lower-cased and tested in order, and the first keyword found picks the
            // icon; for example, a theme containing stationnement shows ic_stationnement.
            String theme = cursor.getString(cursor.getColumnIndexOrThrow("theme")).toLowerCase();
            if (theme.contains("stationnement")) {
                idDrawable = R.drawable.ic_stationnement;
            } else if (theme.contains("tabac")) {
                idDrawable = R.drawable.ic_fumer;
            } else if (theme.contains("vitesse")) {
                idDrawable = R.drawable.ic_vitesse;
            } else if (theme.contains("pietons") || theme.contains("piétons")) {
                idDrawable = R.drawable.ic_pietons;
            } else if (theme.contains("alcool")) {
                idDrawable = R.drawable.ic_alcool;
            } else if (theme.contains("permis de conduire")) {
                idDrawable = R.drawable.ic_pc;
            } else if (theme.contains("taxi")) {
                idDrawable = R.drawable.ic_taxi;
            } else if (theme.contains("équipement") || theme.contains("equipement")) {
                idDrawable = R.drawable.ic_equipement;
            } else if (theme.contains("cycle")) {
                idDrawable = R.drawable.ic_cycle;
            } else if (theme.contains("cyclo") || theme.contains("moto")) {
                idDrawable = R.drawable.ic_moto;
            } else if (theme.contains("chien")) {
                idDrawable = R.drawable.ic_chien;
            }

            ImageView imgView = (ImageView) findViewById(R.id.img);
            // An idDrawable of 0 means no keyword matched, and the icon is hidden.
            int visibility = View.GONE;
            // View category image
            if (idDrawable > 0) {
                imgView.setImageResource(idDrawable);
                visibility = View.VISIBLE;
            }
            imgView.setVisibility(visibility);

            // Highlight warnings
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            // Fades from 0 to 1 over 300 ms after a 50 ms offset and reverses for 20 repeats, so
            // the warning blinks.
            anim.setDuration(300); // You can manage the time of the blink with this parameter
            anim.setStartOffset(50);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(20);

            // Labels starting with "pv blanc" or containing "délit" get the blinking OPJ warning,
            // other code offences get the local-instructions notice, and anything else clears the
            // field.
            if (repressionView.getText().toString().toLowerCase().startsWith("pv blanc")
                    || repressionView.getText().toString().toLowerCase().contains("délit")
            ) {
                avisView.setText(Html.fromHtml("⚠\uFE0F Avisez <u>systématiquement</u> l'OPJ territorialement compétent <u>avant</u> toute interpellation."));
                avisView.startAnimation(anim);
            } else if (isCodeOffence) {
                avisView.setText("⚠ Des instructions locales peuvent supplanter ces modalités de répression, vérifiez le cas échéant avec votre OMP.");
            } else {
                avisView.setText("");
            }
            int visibilityValue = View.VISIBLE;
            // Texts shorter than three characters after trimming count as empty; the label found
            // by the tag nb is hidden together with the text.
            if (nbView.getText().toString().trim().length() < 3) {
                visibilityValue = View.GONE;
            }
            nbView.setVisibility(visibilityValue);
            this.mainView.findViewWithTag("nb").setVisibility(visibilityValue);

            visibilityValue = View.VISIBLE;
            if (complView.getText().toString().trim().length() < 3) {
                visibilityValue = View.GONE;
            }
            complView.setVisibility(visibilityValue);
            this.mainView.findViewWithTag("compl").setVisibility(visibilityValue);

            // NATINF needs at least two characters; its label tagged natinf follows the same
            // visibility.
            if (natinfView.getText().toString().trim().length() < 2) {
                visibilityValue = View.GONE;
                natinfView.setVisibility(visibilityValue);
            } else {
                visibilityValue = View.VISIBLE;
                natinfView.setVisibility(visibilityValue);
            }
            this.mainView.findViewWithTag("natinf").setVisibility(visibilityValue);

            // The spoken text is the lowercased definition, then the title and the repression
            // text, each preceded by its content description; say later expands TA.
            spokenText = definitionView.getText().toString().toLowerCase() + "\n\n" +
                    wordView.getContentDescription() + " " + expandAbbreviations(wordView.getText().toString()) + "\n\n" +
                    repressionView.getContentDescription() + " " + repressionView.getText();

            // Automatic reading needs both the tts preference and MainSearchableDictionary.jetCOn;
            // otherwise speech starts only from the say action or a long press.
            boolean tts = preferences.getBoolean("tts", false);
            if (tts && MainSearchableDictionary.jetCOn) {
                say(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent dark window background is set before super.onCreate, and
        // requestWindowFeature has to precede setContentView.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(220, 0, 0, 0)));

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.details);

        AdHelper.showAds(this);

        mainView = findViewById(R.id.mainView);

        ((Button)findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage(v);
            }
        });
        ((Button)findViewById(R.id.prev)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage(v);
            }
        });

        /* Get the intent and query the requested entry */
        Intent intent = getIntent();
        // The intent's data URI selects the entry through the content resolver; this cursor stays
        // displayed unless the search cursor below replaces it.
        Uri uriPosition = intent.getData();
        cursor = getContentResolver().query(uriPosition, null, null, null, null);

        searchCursor = MainSearchableDictionary.cursor;
        // When MainSearchableDictionary holds a search cursor and a non-negative position that
        // moveToPosition accepts, that cursor replaces the queried one so the user can page
        // through every result. Swipe handling is installed only in this case.
        if (searchCursor != null && MainSearchableDictionary.positionJetC >= 0) {
            if (searchCursor.moveToPosition(MainSearchableDictionary.positionJetC)) {
                Log.v("result", MainSearchableDictionary.positionJetC + " " + searchCursor.getCount());
                cursor = searchCursor;
                position = MainSearchableDictionary.positionJetC;

                gestureDetector = new GestureDetector(this, new SwipeListener());
                mainView.setOnTouchListener(new View.OnTouchListener()    {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (gestureDetector != null) {
                            // Touches the detector does not consume return false, so they go on to
                            // the view's normal handling.
                            if (gestureDetector.onTouchEvent(event)) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }

        }
        // With no cursor the activity finishes; showEntry still runs but returns at its null
        // check.
        if (null == cursor) {
            // Nothing to display
            finish();
        }
        showEntry(false);
        // The enter transition slides this screen in from the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    class SwipeListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling counts as horizontal when it travels at least 250 px across and under
                // 250 px vertically. It then needs more than 120 px in one direction and over 200
                // px/s of horizontal speed. Example: from x 600 to x 300 at -900 px/s is a
                // right-to-left swipe and shows the next entry if one remains.
                if (Math.abs(e1.getX() - e2.getX()) >= 250 && Math.abs(e1.getY() - e2.getY()) < 250) {
                    // Right to left swipe
                    if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)    {
                        // searchCursor is non-null here, because the detector is only created
                        // after that cursor was chosen.
                        if(position < searchCursor.getCount()-1){
                            nextPage(null);
                        }
                    }
                    // Left to right swipe
                    else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200)  {
                        if(position > 0){
                            previousPage(null);
                        }
                    }
                }   else if (Math.abs(e1.getY() - e2.getY()) >= 250 && Math.abs(e1.getX() - e2.getX()) < 250) {
                    // Vertical swipes are ignored
                }
            } catch (Exception e) {
                // Any exception while reading the events is logged, and the fling is reported
                // unhandled.
                e.printStackTrace();
            }
            // Returns false even after paging, so the touch listener also reports the event
            // unconsumed.
            return false;
        }
    }

    /**
     * Open the entry's URL, or search the entry's title
     *
     * @param v
     */
    public void view_more(View v) {
        // The query is the displayed title, trimmed, with abbreviations expanded.
        String q = wordView.getText().toString().trim();
        q = expandAbbreviations(q);

        String url;

        // An http link opens directly. Otherwise a web search intent is tried, and only if
        // starting it throws is a search URL opened in the browser instead.
        if (!TextUtils.isEmpty(this.url) && this.url.startsWith("http")) {
            url = this.url;
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, q));
                return;
            } catch (Exception e) {
                url = "https://www.qwant.com/?q=" + q;
            }
        }
        openUrl(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar
        getMenuInflater().inflate(R.menu.options_word, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("", "onConfigurationChanged() Called");
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onResume() {
        Log.d("", "Resume Called");
        super.onResume();
    }

    /**
     * Refresh the screenshot whenever the window gains focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only focus gains trigger a new screenshot here, and losing focus keeps the previous file.
        if (hasFocus) {
            saveScreenshot();
        }
    }
}

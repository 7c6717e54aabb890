/*
 * Mirrors data-loading progress onto whichever of two screens currently exists: the splash
 * screen's static progress dialog and the search screen's static info text and progress bar. Each
 * screen is optional and is updated only when its static reference is non-null, so both, one or
 * neither may react to the same result. The progress and maxProgress fields carry values between
 * calls, and the final result on the search screen reruns the user's query.
 */
package fr.evvator.stopinfraction;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

class ProgressReceiver extends ResultReceiver
{
    protected int maxProgress = 100;
    protected int progress = 0;

    /* Constructor */
    public ProgressReceiver(Handler handler) { super(handler); }

    /* 8300 max, 8333 message, 8344 progress, 8400 terminé, pour la barre de progression */
    @Override protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        super.onReceiveResult(resultCode, resultData);

        // Progress and maximum are stored before either screen is checked, so they stay current
        // even while no screen is shown.
        if (resultCode == 8344) { progress = resultData.getInt("progress"); }
        else if (resultCode == 8300) { maxProgress = resultData.getInt("max"); }


        // Support progress dialog
        ProgressDialog progressDialog = ActivitySplashscreen.progressDialog;
        // The dialog is shown on the first result of any code, so if 8400 came first it would be
        // shown and then dismissed in the same call.
        if (progressDialog != null)
        {
            // Lors d'appel par splashscreen
            if (!progressDialog.isShowing()) { progressDialog.show(); }

            if (resultCode == 8344) // Progression
            {
                progress = resultData.getInt("progress");
                progressDialog.setProgress(progress);
            }
            else if (resultCode == 8300) // Max
            {
                progressDialog.setMax(resultData.getInt("max"));
            }
            else if (resultCode == 8333) // Message
            {
                progressDialog.setMessage(resultData.getCharSequence("msg"));
            }
            else if (resultCode == 8400)
            {
                progressDialog.dismiss();
            }
        }

        // Support Searchable Card view
        TextView infoText = MainSearchableDictionary.info;
        if (infoText != null)
        {
            // The bar is used without a null check, so the search screen must set it whenever it
            // sets the info text.
            ProgressBar progressBar = MainSearchableDictionary.pB;

            // Texte progress bar
            if (resultCode == 8333)  // Message
            {
                infoText.setText(resultData.getCharSequence("msg"));
                infoText.setVisibility(View.VISIBLE);

            }
            else if (resultCode == 8400)  // Terminé
            {
                // On completion both widgets are hidden, then the search activity is started again
                // with ACTION_SEARCH and the stored query so its results come from the newly
                // loaded data; currentActivity must be non-null here.
                progressBar.setVisibility(View.GONE);
                infoText.setVisibility(View.GONE);

                // On relance la requette une fois les datas remplies
                Intent intent = new Intent(MainSearchableDictionary.currentActivity, MainSearchableDictionary.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, MainSearchableDictionary.queryStr);
                MainSearchableDictionary.currentActivity.startActivity(intent);
            }

            // progression progress bar
            if (resultCode == 8344) // Progression
            {
                // Uses the field stored at the top of the method rather than reading the bundle
                // again.
                progressBar.setProgress(progress);
                progressBar.setVisibility(View.VISIBLE);
            }
            else if (resultCode == 8300) // Max progression
            {
                progressBar.setMax(resultData.getInt("max"));
            }
        }
    }
}

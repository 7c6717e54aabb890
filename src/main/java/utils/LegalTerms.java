package utils;

import android.app.Activity;
import android.app.AlertDialog;

import fr.evvator.stopinfraction.R;

/**
 * Conditions d'utilisation de l'application.
 */
public class LegalTerms
{
    /**
     * Affiche les conditions d'utilisation dans une boîte de dialogue
     * @param activity écran au premier plan
     */
    public static void show(Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.cgu_title)
                .setMessage(R.string.cgu)
                .setPositiveButton("J'accepte", null)
                .show();
    }
}

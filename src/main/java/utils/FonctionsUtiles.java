package utils;

import android.app.Activity;
import android.app.AlertDialog;

import fr.evvator.stopinfraction.R;

/**
 * Fonctions utilitaires communes aux écrans.
 */
public class FonctionsUtiles
{
    /**
     * Affiche un message (par exemple celui du serveur) dans une boîte de dialogue
     * @param activity écran au premier plan
     * @param message texte à afficher
     */
    public static void alert(Activity activity, String message)
    {
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }
}

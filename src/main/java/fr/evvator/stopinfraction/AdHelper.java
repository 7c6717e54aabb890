package fr.evvator.stopinfraction;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import y2.f_2;

public class AdHelper
{
    /**
     * Helper: affiche les pubs si l'utilisateur n'a pas acheté la version premium
     */
    public static void showAds(Activity activity)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        AdView adView = (AdView) activity.findViewById(R.id.admobBanner);

        // Si version premium active, virer & _return_ sans pub
        if ( BillingHelper.isPremium(activity) && !preferences.getBoolean("force_pub", false) )
        {
            if (adView != null) { adView.a(); adView.setVisibility(View.GONE); }
            return;
        }

        // Sinon afficher en fonction des préférences
        if (AdHelper.isAdBlockerActive())
        {
            String msg = "No Ad-Block: Please remove this alert & support developper by buying this app !";
            if (Locale.getDefault().getLanguage().equals("fr"))
            {
                msg = "Bloqueur de pubs détecté !\r\nMerci de respecter le travail du développeur en achetant l'application !";
            }
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }

        // Load de la pub
        f_2 adRequest = new f_2.a_2().c();
        adView.b(adRequest);

        // Cache clean
        activity.getCacheDir().deleteOnExit();
    }

    /**
     * Vérification rudimentaire de la présence d'un AdBlock<br>
     * @return True des que détecté
     */
    public static boolean isAdBlockerActive()
    {
        BufferedReader br = null;
        String sCurrentLine;
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            while ((sCurrentLine = br.readLine()) != null)
            {
                // Ignore les lignes commentées du fichier hosts
                if (sCurrentLine.contains("admob") && !sCurrentLine.matches("^ *#.*"))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return false;
    }

}

package fr.evvator.stopinfraction;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import i1.e_2;
import i1.g_2;
import i1.h_2;
import i1.i_2;
import i1.j_2;
import i1.k_2;

import java.util.List;

/**
 * Gestion des achats intégrés (In App Billing)
 */
class BillingHelper
{
    protected static com.android.billingclient.api.a_2 billingClient; // statique
    private static i1.b_2 acknowledgeListener;  // Listener de confirmation des achats
    protected static Context appContext;


    // Listener des achats
    private static final i_2 purchaseListener = new i_2()
    {
        @Override public void a(com.android.billingclient.api.d_2 billingResult, List<com.android.billingclient.api.Purchase> purchases)
        {
            // 0 = OK
            if (billingResult.b() != 0 || purchases == null)
            {
                // 1 = annulé par l'utilisateur
                if(billingResult.b() == 1)
                {
                    //Annulé par l'utilisateur
                    Log.d("billingV5", "Achat annulé: " + billingResult.a() );
                    Toast.makeText(appContext, "Achat annulé: quel dommage \uD83D\uDE25", Toast.LENGTH_SHORT).show();
                }
                // 7 = déjà possédé
                else if (billingResult.b() == 7)
                {
                    Toast.makeText(appContext, "Déjà acheté, n'est ce pas génial ?\n♥ Merci pour votre soutien !", Toast.LENGTH_SHORT).show();
                }
                // Produit non autorisé, non dispo, error serveur
                else
                {
                    Log.e("billingV5", "ERREUR achat: " + billingResult.a());
                }
            }
            // SI achat réussi
            else
            {
                for (com.android.billingclient.api.Purchase purchase: purchases) { handlePurchase(purchase); }
            }
        }
    };




    /**
     * Indique si la pub doit être masquée (récompense récente ou produit payé)
     */
    protected static boolean isPremium(Context contextOfIsPremium)
    {
        // Si dernière récompense de pub < 1 semaine, pas de pub.
        long derniereRecompense = contextOfIsPremium.getSharedPreferences("Rsp974", 0).getLong("lastReward", 0);
        if(System.currentTimeMillis() - derniereRecompense < 604800000L)
        {
            Log.d("billingV5", "Ne pas afficher de pub = OUI PROVISOIREMENT grace aux rewards");
            return true;
        }

        // Si achat fait, pas de pub.
        if (isProductPurchased(contextOfIsPremium, "no_pub") || isProductPurchased(contextOfIsPremium, "abonnement") )
        {
            Log.d("billingV5", "Ne pas afficher de pub = OUI licence payé");
            return true;
        }

        Log.d("billingV5", "Ne pas afficher de pub = NON");
        return false;
    }



    /** Utilisé pour savoir si un produit inApp a déjà été acheté par l'utilisateur
     * @param contextOfisProductPurchased depuis une activité
     * @param inAppProduct identifiant du produit, 'no_pub' ou 'abonnement'
     * @return Vrai si produit mémorisé comme acheté
     */
    protected static boolean isProductPurchased(Context contextOfisProductPurchased, String inAppProduct)
    {
        SharedPreferences privatePrefs = contextOfisProductPurchased.getSharedPreferences("Rsp974", 0);
        boolean result = privatePrefs.getBoolean("bill_" + inAppProduct, false);
        Log.d("billingV5", "Vérif si produit " + inAppProduct + " est mémorisé comme payé = " + result);
        return result;
    }



    /** utilisé pour sauvegarder dans les préférences privées de l'utilisateur l'achat réussi
     * @param contextOfsavePurchase depuis une activité
     * @param productName identifiant du produit
     * @return true si enregistrement effectué
     */
    protected static boolean savePurchase(Context contextOfsavePurchase, String productName)
    {
        SharedPreferences privatePrefs = contextOfsavePurchase.getSharedPreferences("Rsp974", 0);
        SharedPreferences.Editor editorPriv = privatePrefs.edit();
        editorPriv.putBoolean("bill_" + productName, true);

        boolean result = editorPriv.commit();
        Log.d("billingV5", productName + " a été enregistré ds Private Pref = " + result);
        return result;
    }



    /** Action à prendre lors d'un achat reçu */
    static void handlePurchase(com.android.billingclient.api.Purchase purchase)
    {
        // Purchase retrieved from BillingClient#queryPurchases or your PurchasesUpdatedListener.
        // 1 = acheté
        if (purchase.e() == 1)
        {
            Log.d("billingV5", "A été acheté: " + purchase.d().get(0) + " " + purchase.f() + " " + purchase.e() + " " + purchase.b() );
            savePurchase(appContext, purchase.d().get(0));

            // Acknowledge the purchase (obligatoire)
            if (!purchase.h())
            {
                i1.a_2 acknowledgePurchaseParams = i1.a_2.b()
                        .b(purchase.f())
                        .a();
                billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
            }

        }
        else
        {
            Log.d("billingV5", "Achat pas (encore) confirmé: " + purchase.d().get(0) + " " + purchase.e() + " " + purchase.b() + " " + purchase.a() );
        }


        // Consommer le produit acheté
        i1.d_2 consumeParams = i1.d_2
                .b()
                .b(purchase.f())
                .a();
        e_2 consumeListener = new e_2()
        {
            @Override public void a(com.android.billingclient.api.d_2 billingResult, String purchaseToken)
            {
                if (billingResult.b() == 0)
                {
                    Log.d("billingV5", "Success of the consume operation: " + billingResult.a() + " " + purchaseToken);
                }
            }
        };
        billingClient.b( consumeParams, consumeListener);
    }


    /** peut être utilisé pour initialiser un service de billing via les services sur google
     * @param context de l'activité en cours
     */
    protected static void startBilling(final Context context)
    {
        Log.d("billingV5","Connection called");
        appContext = context.getApplicationContext();
        if(billingClient == null)
        {
            Log.d("billingV5","Initialisation du billingClient");
            billingClient = com.android.billingclient.api.a_2.f(appContext)
                    .c(purchaseListener)
                    .b()
                    .a();
        }

        // Listener de confirmation (acknowledge) d'un achat
        if(acknowledgeListener == null)
        {
            acknowledgeListener = new i1.b_2()
            {
                @Override public void a(com.android.billingclient.api.d_2 billingResult)
                {
                    Log.d("billingV5", "AcknowledgePurchaseResponse: " + billingResult.a() + " " + billingResult.b());
                }
            };
        }

        // Etat connexion du client : 0 = déconnecté, 3 = fermé
        Log.d("billingV5", "Connection state: " + billingClient.c());
        if ( billingClient.c() == 3 || billingClient.c() == 0)
        {
            billingClient.j(new i1.c_2()
            {
                @Override public void a(com.android.billingclient.api.d_2 billingResult)
                {
                    if (billingResult.b() == 0)
                    {
                        // The BillingClient is ready. You can query purchases here.
                        Log.d("billingV5", "Setup ready. You can query purchase");

                        // Requête manuelle des achats "INAPP" historisés
                        billingClient.h(j_2.a().b("inapp").a(), new g_2()
                        {
                            @Override public void a(com.android.billingclient.api.d_2 billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords)
                            {
                                if(purchaseHistoryRecords != null)
                                {
                                    for (PurchaseHistoryRecord h: purchaseHistoryRecords)
                                    {
                                        Log.d("billingV5","Achat historique : " + billingResult.a() + " " +h );
                                        Log.d("billingV5","Achat historique : " + h.b().get(0) +" depuis "+ h.c() );
                                    }
                                }
                            }
                        });

                        // Requête manuelle des achats "INAPP" synchronisés
                        billingClient.i(k_2.a().b("inapp").a(), new h_2()
                        {
                            @Override public void a(com.android.billingclient.api.d_2 billingResult, List<com.android.billingclient.api.Purchase> list)
                            {
                                for (com.android.billingclient.api.Purchase purch: list)
                                {
                                    Log.d("billingV5","Achat synchronisé => " + billingResult.a() + " " + purch );
                                    handlePurchase(purch);
                                }
                            }
                        });

                        // Requête manuelle des abos "SUBS"
                        billingClient.i(k_2.a().b("subs").a(), new h_2()
                        {
                            @Override public void a(com.android.billingclient.api.d_2 billingResult, List<com.android.billingclient.api.Purchase> list)
                            {
                                for (com.android.billingclient.api.Purchase purch: list)
                                {
                                    Log.d("billingV5","Abo synchronisé => " + billingResult.a() + " " + purch );
                                    handlePurchase(purch);
                                }
                            }
                        } );

                    }
                    else
                    {
                        // The developer issue
                        Log.w("billingV5","Billing Service Connection response code: " + billingResult.b() +" "+ billingResult.a() );

                    }
                }

                @Override public void b()
                {
                    Log.d("billingV5","Connection failed, try again");
                    startBilling(appContext);
                }
            });
        }
        else
        {
            isPremium(context);
        }

    }



}

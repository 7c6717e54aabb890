/*
 * Presents the paid options and a rewarded ad. onCreate starts loading an ad and sets up its
 * button, then sends four product queries through the shared BillingHelper.billingClient. Each
 * query answers asynchronously, and showProductDetails turns each returned one-time product, and
 * each subscription offer that passes its filter, into a button added to buyFrame on the UI
 * thread. Tapping a button launches the Play billing flow for that product and offer. The rewardAd
 * field links the ad load callbacks to the reward button, and lastReward in the Rsp974 preferences
 * records when a reward was last earned.
 */
package fr.evvator.stopinfraction;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import com.google.common.collect.ImmutableList;

import java.util.List;

import y2.k_2;
import y2.l_2;
import y2.q_2;

public class PurchaseActivity extends Activity{
    /**
     * Holds the purchase buttons. Buttons are added only inside runOnUiThread tasks posted from
     * the query callbacks.
     */
    LinearLayout buyFrame;

    /**
     * Crée le bouton permettant l'achat d'un produit.
     */
    private void showProductDetails(BillingClient billingClient, String subscriptionType, BillingResult result, List<ProductDetails>  productDetailsList) {

        // Called from each queryProductDetailsAsync callback. The queried product id arrives as
        // subscriptionType. One-time (inapp) products give one button each; subscriptions give one
        // button per offer that passes the tag filter; other product types are only logged.
        for (ProductDetails p : productDetailsList) {
            Log.d("billingTest", result.getResponseCode() + " Achat dispo: " + p.getProductId() + " => " + p.getName() + " " + p.getDescription());

            String pName = p.getName() ;

            String pDes = p.getDescription();

            // These strings are the BillingClient product type values for one-time products
            // ("inapp") and subscriptions ("subs").
            if (p.getProductType().equals("inapp")) {
                // For a one-time product, the price is taken from its one-time purchase offer
                // details.
                String pPrix = p.getOneTimePurchaseOfferDetails().getFormattedPrice();
                Log.d("billingTest", "InApp "+ p.getProductId()+": " + p.getOneTimePurchaseOfferDetails().getFormattedPrice());

                // This branch only logs. Every inapp product gets a button, whatever its id.
                if (p.getProductId().equals("no_pub") ) Log.d("billingTest", "No_Pub" );
                else Log.d("billingTest", "InApp non-traité: " + p.getProductId() );

                Button btn = new Button(this);
                // The button text is HTML: the product name underlined, then the description with
                // CRLF or LF turned into <br/> so its line breaks survive Html.fromHtml, then the
                // formatted price.
                btn.setText(Html.fromHtml("<h4><u>"+pName+"</u>:</h4>" +
                                "<small>"+pDes.replaceAll("(\r\n|\n)", "<br/>")+"</small>" +
                                "<br/><br/>🛒 Payer "+pPrix+" 💳"
                        ));


                // The listener captures p, so each button launches the flow for its own product.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // One-time products have no subscription offer, so an empty offer token is
                        // passed.
                        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                .setProductDetails(p)
                                                .setOfferToken("")
                                                .build()
                                );

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                        // The return value only reports whether the purchase UI could be launched;
                        // the outcome of the purchase goes to the client's purchases-updated
                        // listener. Here only launch failures are logged.
                        BillingResult responseJeton = billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams);

                        if (responseJeton.getResponseCode()!=BillingClient.BillingResponseCode.OK) {
                            // Handle error
                            Log.e("billing", responseJeton.getDebugMessage());
                        }
                    }
                });
                // Query callbacks can run off the main thread, so the view is added through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buyFrame.addView(btn);
                    }
                });
            }else if (p.getProductType().equals("subs")){
                // If the device's Play services do not support subscriptions, the whole
                // subscription product is skipped without any button.
                if (billingClient.isFeatureSupported("subscriptions").getResponseCode()!= BillingClient.BillingResponseCode.OK) {
                    Log.w("billing", "Billing Subscriptions not supported ");
                    continue;
                }
                Log.d("billingTest", "Subs: " + p.getSubscriptionOfferDetails() );

                List<ProductDetails.SubscriptionOfferDetails> offres = p.getSubscriptionOfferDetails();

                Log.d("billingTest","Abonnemt dispo = "+offres.size());
                // Each offer (a base plan or a promotional offer) becomes its own button, in the
                // order the library returns them.
                for (int i=0; i<offres.size(); i++) {
                    try {
                        String titreEtAboType = "";
                        Log.d("billingTest","Offre abo: "+ subscriptionType+ " "+i+"/"+(offres.size()-1));
                        // Only the product queried as abonnement is filtered by tag, and only on
                        // the offer's first tag. An offer tagged reduc50 gets a loyalty banner for
                        // users who own no_pub and is skipped for everyone else. Offers with no
                        // tags, or with another first tag, pass unchanged.
                        if (subscriptionType.equals("abonnement") && !offres.get(i).getOfferTags().isEmpty()) {
                            if (BillingHelper.isProductPurchased(getApplicationContext(), "no_pub")&& offres.get(i).getOfferTags().get(0).equals("reduc50") ) titreEtAboType = "🎁 Tarif réservé exclusivement aux utilisateurs historiques comme vous ! 🎁" + "<br/><br/>";
                            else if (offres.get(i).getOfferTags().get(0).equals("reduc50")) continue;
                        }

                        String formattedPrix = "";
                        String duree = "";

                        String offerToken = offres.get(i).getOfferToken();

                        // Only the first pricing phase is shown. For an offer that starts with a
                        // free trial or an introductory price, this is that first phase's price,
                        // not the recurring one.
                        formattedPrix +=""+offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();

                        Log.d("billingTest", "Debug "+i+"/"+offres.size()+": " +offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice()+ " "+ offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getBillingCycleCount()+" "+offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getRecurrenceMode()+" "+offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod());
                        Log.d("billingTest", "Debug: "+offres.get(i).getOfferToken() + " " + offres.get(i).getOfferTags());
                        // Billing periods are ISO 8601 durations: P1Y maps to one year, and P1M,
                        // P3M and P6M to 1, 3 and 6 months. Any other period leaves duree empty,
                        // and the button then shows a blank duration line.
                        if (offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod().equals("P1Y")) {
                            duree += "Pour 1 an";
                        }else if (offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod().equals("P1M")) {
                            duree += "Pour 1 mois";
                        }else if (offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod().equals("P3M")) {
                            duree += "Pour 3 mois";
                        }else if (offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod().equals("P6M")) {
                            duree += "Pour 6 mois";
                        }
                        // Recurrence mode 1 is ProductDetails.RecurrenceMode.INFINITE_RECURRING.
                        // Only offers whose first phase has it get the auto-renewal note.
                        if (offres.get(i).getPricingPhases().getPricingPhaseList().get(0).getRecurrenceMode()==1) {
                            duree += " - Abonnement renouvelable automatiquement.";
                        }
                        Button btn = new Button(this);

                        btn.setText(Html.fromHtml("<h4><u>"+pName+"</u>:</h4>" +titreEtAboType+
                                "<small>"+pDes.replaceAll("(\r\n|\n)", "<br/>")+"</small>" +
                                "<br/><br/>🛒 Payer l'abonnement "+formattedPrix+" 💳"+
                                "<br/><em><small>" + duree+"</small></em>"
                        ));

                        // offerToken is captured for each offer, so the flow opens the exact offer
                        // shown on that button.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                        ImmutableList.of(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                        .setProductDetails(p)
                                                        // For subscriptions, to get an offer token, call ProductDetails.subscriptionOfferDetails()
                                                        // for a list of offers that are available to the user
                                                        .setOfferToken(offerToken)
                                                        .build()
                                        );

                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                                BillingResult billingResult =
                                        billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams);
                                if (billingResult.getResponseCode()!= BillingClient.BillingResponseCode.OK) {
                                    // Handle the error
                                    Log.e("billing", billingResult.getDebugMessage());
                                }

                            }
                        });

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buyFrame.addView(btn);
                            }
                        });
                    }
                    catch (Exception e) {
                        // An exception while building one offer, such as an empty pricing phase
                        // list, skips only that offer; the loop goes on with the next one.
                        e.printStackTrace();
                    };
                }
            }else Log.d("billingTest", "Ignoré: " + p.toString() );
        }
    }

    /**
     * Builds a query for one product and returns at once. The result arrives later in the lambda,
     * which passes productId as showProductDetails' subscriptionType; this is how the tag filter
     * there limits itself to abonnement.
     */
    void showProduct(String productId, String type){//*Queries the billing library for product information*/
        BillingClient billingClient = BillingHelper.billingClient;

        Log.d("billingTest", "Show product " + productId );
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(type)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    showProductDetails(billingClient, productId, billingResult, productDetailsList);
                }
        );
        // This is logged before the result arrives, because the query is asynchronous.
        Log.d("billingTest", "Fin de showProduct " + productId );
    }

    /**
     * Stays null until the load callback below stores an object, and is set back to null on the
     * load-failure path. The reward button checks it for null.
     */
    q3.b_2 rewardAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        setTitle(getString(R.string.app_name));
        ActionBar actionBar = getActionBar();
        actionBar.setSubtitle("Options payantes");

        final String adUnitId="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        y2.f_2 adRequest = new y2.f_2.a_2().c();

        // Of the two overrides, the one that logs a failed load clears rewardAd. The other stores
        // the received object and attaches a listener whose overrides log and call super, and the
        // one logged as a show failure also shows a toast.
        q3.b_2.b(this, adUnitId, adRequest, new q3.c_2() {
            @Override
            public void a(l_2 loadAdError) {
                // Handle the error
                Log.d("reward", "Ad FAILED to load");
                rewardAd = null;
            }

            @Override
            public void b(q3.b_2 ad_reward) {
                Log.d("reward", "Ad reward loaded");
                rewardAd = ad_reward;
                rewardAd.c(new k_2() {
                    @Override
                    public void a() {
                        // Called when a click is recorded for an ad.
                        Log.d("reward", "Ad clicked");
                        super.a();
                    }
                    @Override
                    public void b() {
                        // Called when ad is dismissed.
                        Log.d("reward", "Ad dismiss");
                        super.b();
                    }
                    @Override
                    public void c(y2.a_2 adError) {
                        // Called when ad fails to show.
                        Log.d("reward", "Ad failedtoshow");
                        // This toast is the only message the user sees when the ad cannot be
                        // shown; rewardAd keeps its value.
                        Toast.makeText(getApplicationContext(), "Erreur survenue, rééssayez ultérieurement.", Toast.LENGTH_LONG).show();
                        super.c(adError);
                    }
                    @Override

                    public void d() {
                        // Called when an impression is recorded for an ad.
                        Log.d("reward", "Ad impression recorded");
                        super.d();
                    }
                    @Override
                    public void e() {
                        // Called when ad is shown.
                        Log.d("reward", "Ad showed");
                        super.e();
                    }
                });
            }
        });

        final Button rewardButton = (Button) findViewById(R.id.showPubReward);
        // This named preference file is separate from the default preferences used by Preferences
        // and ReceiverForUpdates, so lastReward is kept only here.
        final SharedPreferences prefs = getSharedPreferences("Rsp974", MODE_PRIVATE);
        long diff = prefs.getLong("lastReward", 0)-System.currentTimeMillis();
        if (diff>= (7*24*60*60*1000)) rewardButton.setVisibility(View.GONE);

        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no ad has loaded yet, or loading failed, the tap only shows a toast.
                if (rewardAd != null) {
                    Activity activityContext = PurchaseActivity.this;
                    rewardAd.d(activityContext, new q_2() {
                        @Override
                        public void a(q3.a_2 rewardItem) {
                            Toast.makeText(getApplicationContext(), "Félicitations, votre récompense a été accordée !", Toast.LENGTH_LONG).show();
                            // The reward time is written with apply, which saves asynchronously,
                            // so the call returns before the write reaches storage.
                            prefs.edit().putLong("lastReward", System.currentTimeMillis()).apply();
                        }
                    });
                } else {
                    Toast.makeText(getApplicationContext(), "Aucune annonce actuellement, rééssayez ultérieurement.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The four queries run independently. Their callbacks can finish in any order, so the
        // order of buttons in buyFrame follows the order in which results arrive, not the order of
        // these calls.
        showProduct("abonnement", "subs");
        showProduct("no_pub", "inapp");
        showProduct("don", "inapp");
        showProduct("avie", "inapp");

        buyFrame = (LinearLayout) findViewById(R.id.buyframe);
        TextView info = (TextView) findViewById(R.id.buyinfo);
        info.setText("Cette application est le fruit d'un long travail nécessitant un certain nombre de ressource (humaine, informatique...)"+
                "\nDepuis sa création en 2011 le développeur a fait le choix de rendre l'application gratuite afin qu'elle soit accessible à tous. De la publicité a été intégrée pour financer une partie des frais engagés et rémunérer tout le temps consacré au développement, mise à jour etc." +
                "\nSi auparavant, vous pouviez acheter des options à prix fixe à vie, désormais, un système d'abonnement sans engagement est recommandé pour certaines options facultatives car nos frais sont réccurents dans le temps, par exemple, ceux de notre hébergement sont payés chaque année." +
                "\nSi vous aimez cette application, n'hésitez pas à participer à l'achat d'une fonctionnalité ou à faire un don." +
                "\n► Merci d'avance pour votre soutien ◄");

        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network. In that case, or when
        // the network is not connected, a note is appended to the text; the product queries above
        // have already been sent either way.
        if (networkInfo == null|| !networkInfo.isConnected()) info.setText(info.getText() + "\n" + "Une connexion Internet est requise pour pouvoir acheter !");
    }
}

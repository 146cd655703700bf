/*
 * Ends a game and offers three ways forward. The screen shows the suspended total score. The OK
 * button resets the game fields in DaGame and starts ClosePartita, which saves the result on the
 * server, then GetListaAtleti, which reloads the athlete list before moving to AdsActivity. The
 * "continua" and "raddoppia" buttons buy Play Billing products along this chain: purchase,
 * initiatePurchase, launchBillingFlow, onPurchasesUpdated, handlePurchases, then an acknowledge or
 * consume listener that runs AggiornaProdottoComprato to record the transaction and show the
 * outcome. All steps share the static PRODUCT_ID and the static fields of DaGame, so PRODUCT_ID
 * has to be set before any purchase list reaches handlePurchases.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.taldetix.R;
import com.taldetix.controllers.HomeController;
import com.taldetix.controllers.NegozioController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Each BillingClient built here gets this activity as its listener, so the results of every
 * billing flow arrive in onPurchasesUpdated.
 */
public class GameoverActivity extends AppCompatActivity implements PurchasesUpdatedListener, ConsumeResponseListener {

    private Button dialogButtonOk;
    private Button continua;
    private Button raddoppia;
    private ProgressDialog pDialog;
    private CallbackManager sCallbackManager;
    /**
     * Static, so a value set while one instance of this screen is open stays for later instances
     * in the same process. handlePurchases only processes purchases whose SKU equals it, and every
     * AggiornaProdottoComprato started here takes its code from it.
     */
    public static String PRODUCT_ID = "";

    /**
     * Runs after acknowledgePurchase. Only an OK response records the purchase, with value 1,
     * through AggiornaProdottoComprato; any other response code ends the flow without feedback.
     */
    AcknowledgePurchaseResponseListener ackPurchase=new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            int responseCode=billingResult.getResponseCode();
            if(responseCode==BillingClient.BillingResponseCode.OK){
                AggiornaProdottoComprato acquisto=new AggiornaProdottoComprato(PRODUCT_ID, 1, GameoverActivity.this);
                acquisto.execute();
            }
        }
    };
    /**
     * Runs after consumeAsync calls made with this field. Like ackPurchase, it records the
     * purchase only on an OK response.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
            int responseCode=billingResult.getResponseCode();
            if(responseCode==BillingClient.BillingResponseCode.OK) {
                AggiornaProdottoComprato acquisto=new AggiornaProdottoComprato(PRODUCT_ID, 1, GameoverActivity.this);
                acquisto.execute();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_gameover);

        // An id of zero or less means no usable user session, so the Facebook login is cleared and
        // the user is sent back to the splash screen. finish() keeps this screen out of the back
        // stack.
        if(DaGame.id<=0){
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            Intent i=new Intent(GameoverActivity.this, SplashScreenActivity.class);
            startActivity(i);
            finish();
        } else {
            final TextView totale=(TextView)findViewById(R.id.totale);
            // Produces text such as "<label>: 1200" from the string resource and
            // DaGame.scoreSospeso.
            totale.setText(getString(R.string.scoreTotale).concat(": ")+String.valueOf(DaGame.scoreSospeso));

            dialogButtonOk=(Button)findViewById(R.id.dialogButtonOK);
            // A null transformation method shows the button text exactly as written, instead of
            // the theme's transformation such as all caps.
            dialogButtonOk.setTransformationMethod(null);
            continua=(Button)findViewById(R.id.continua);
            continua.setTransformationMethod(null);
            raddoppia=(Button)findViewById(R.id.raddoppia);
            raddoppia.setTransformationMethod(null);

            KonfettiView konfettiView=(KonfettiView)findViewById(R.id.viewKonfetti1);
            // Black circles fall from a horizontal band just above the screen, from x -50 to 2000
            // at y -50. Each one lives 5000 ms and fades out.
            konfettiView.build().addColors(Color.BLACK, Color.BLACK, Color.BLACK)
                    .setDirection(0.0, 359.0).setSpeed(5f, 5f)
                    .setFadeOutEnabled(true).setTimeToLive(5000L)
                    .addShapes(Shape.CIRCLE, Shape.CIRCLE)
                    .setPosition(-50f, 2000f, -50f, -50f)
                    .stream(30000, 5000L);

            addListener();

            // The client is kept in the static DaGame.billingClient so that purchase,
            // handlePurchases and onDestroy all use the same connection. The library requires
            // enablePendingPurchases before build().
            DaGame.billingClient = BillingClient.newBuilder(GameoverActivity.this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            DaGame.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // After connecting, owned in-app purchases are queried at once and passed
                        // on. A purchase completed earlier but not yet acknowledged or consumed is
                        // processed here, provided its SKU matches PRODUCT_ID.
                        Purchase.PurchasesResult result=DaGame.billingClient.queryPurchases(SkuType.INAPP);
                        List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null && purchases.size() > 0) {
                            handlePurchases(purchases);
                        }

                    }
                }
                // Nothing is retried here. purchase() builds and connects a new client when the
                // current one is not ready.
                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });

            sCallbackManager = CallbackManager.Factory.create();
        }
    }

    /**
     * If the client is not ready, a new client is built and connected, and the purchase continues
     * only when setup returns OK. On any other result the button press does nothing. For example,
     * pressing "continua" with a dropped connection reconnects first and then calls
     * initiatePurchase("continua").
     */
    public void purchase(String codice){
        if(DaGame.billingClient.isReady()){
            PRODUCT_ID=codice;
            initiatePurchase(codice);
        } else {
            DaGame.billingClient = BillingClient.newBuilder(GameoverActivity.this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            DaGame.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        PRODUCT_ID=codice;
                        initiatePurchase(codice);
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // Try to restart the connection on the next request to
                    // Google Play by calling the startConnection() method.
                }
            });
        }
    }

    /**
     * Requests the details of a single SKU, then opens the Play purchase screen with the first
     * detail returned. An error code or an empty or null list ends silently. Both branches of the
     * check below build the same INAPP request.
     */
    private void initiatePurchase(final String sku) {
        final List<String> skuList= new ArrayList<>();
        PRODUCT_ID=sku;
        skuList.add(sku);
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        if(sku.equals("remove_ads")){
            params.setSkusList(skuList).setType(SkuType.INAPP);
        } else {
            params.setSkusList(skuList).setType(SkuType.INAPP);
        }

        DaGame.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if(skuDetailsList!=null && skuDetailsList.size()>0){
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        DaGame.billingClient.launchBillingFlow(GameoverActivity.this, flowParams);
                    }
                }
            }
        });

    }

    /**
     * An OK result with a list goes straight to handlePurchases. ITEM_ALREADY_OWNED re-queries the
     * owned purchases, so an earlier purchase of the same SKU that was never consumed can still be
     * processed. Every other code, such as a user cancel, is ignored.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && list!=null){
            handlePurchases(list);
        } else if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            Purchase.PurchasesResult purchasesResult=DaGame.billingClient.queryPurchases(SkuType.INAPP);
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            if (purchases != null) {
                handlePurchases(purchases);
            }
        }
    }

    /**
     * Only purchases in the PURCHASED state whose SKU equals PRODUCT_ID are handled; pending ones
     * are skipped. DaGame.token first gets the order id. The action depends on two things. An
     * acknowledged "remove_ads" purchase is consumed and any other acknowledged one is
     * acknowledged; an unacknowledged "remove_ads" purchase is acknowledged and any other
     * unacknowledged one is consumed. So a fresh "continua" purchase goes to consumeAsync, then
     * consumeListener, then AggiornaProdottoComprato.
     */
    void handlePurchases(List<Purchase> purchases){
        for(Purchase p : purchases){
            if(PRODUCT_ID.equals(p.getSku())){
                if(p.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
                    if(p.isAcknowledged()){
                        //update the purchase value in database
                        DaGame.token=p.getOrderId();
                        if(PRODUCT_ID.equals("remove_ads")){
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            DaGame.billingClient.consumeAsync(params, consumeListener);
                        } else {
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            DaGame.billingClient.acknowledgePurchase(params, ackPurchase);
                        }
                    } else {
                        DaGame.token=p.getOrderId();
                        if(PRODUCT_ID.equals("remove_ads")){
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            DaGame.billingClient.acknowledgePurchase(params, ackPurchase);
                        } else {
                            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            DaGame.billingClient.consumeAsync(params, consumeListener);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        DaGame.token=s;
        AggiornaProdottoComprato acquisto=new AggiornaProdottoComprato(PRODUCT_ID, 1, GameoverActivity.this);
        acquisto.execute();
    }

    private void addListener() {
        dialogButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the saved game and resets lives to 5, the suspended flag to 0, difficulty
                // to 1 and level points to 0 before the result is sent. scoreSospeso stays as it
                // is, because ClosePartita sends it.
                DaGame.deleteGameStatus(GameoverActivity.this);
                DaGame.vite=5;
                DaGame.sospeso=0;
                DaGame.difficoltaSospesa=1;
                DaGame.puntiLivello=0;
                DaGame.backAds="riepilogo";

                new ClosePartita().execute();
            }
        });
        continua.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both purchase buttons only pass a product code; AggiornaProdottoComprato later
                // picks the price for that code.
                purchase("continua");
            }
        });
        raddoppia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("raddoppia");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is static and can outlive this activity, so its connection is closed here
        // whenever it exists.
        if ( DaGame.billingClient != null) {
            DaGame.billingClient.endConnection();
        }
    }

    private void dismissProgressDialog() {
        // The check lets the method be called when no dialog was ever created or it was already
        // closed.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    // Toasts can only be shown from the UI thread
    private void showToastOnUiThread(int messageId) {
        Utility.showToastOnUiThread(this, messageId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Sends the final score, level and coins for DaGame.id to the server. The outcome is kept in
     * the problemi and result fields, which onPostExecute reads on the UI thread.
     */
    class ClosePartita extends AsyncTask<String, String, String> {

        private boolean problemi;
        private long result;
        private HomeController controller;

        public ClosePartita(){
            problemi=false;
            controller=new HomeController();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            problemi=false;
            pDialog = new ProgressDialog(GameoverActivity.this);
            pDialog.setMessage(getString(R.string.salvataggioDati));
            pDialog.setIndeterminate(false);
            // The dialog can be cancelled by the user, but the background request keeps running.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        protected String doInBackground(String... message) {
            try {
                result=controller.closePartita(DaGame.id, DaGame.scoreSospeso, DaGame.livelloSospeso, DaGame.coins);
            } catch (UnsupportedEncodingException | ClientProtocolException e) {    // In the case of any other error ...
                // The toast is sent to the UI thread because this code runs on a background
                // thread.
                showToastOnUiThread(R.string.connessioneErrore);
                problemi=true;	// Set the variable problemi to true
            } catch (SocketTimeoutException | ConnectTimeoutException e){   // In the case of connection is too slow or timeout is spiry ...
                showToastOnUiThread(R.string.connessioneLenta);
                problemi=true;  // Set the variable problemi to true
            }
            // The return value carries no outcome; problemi and result do.
            return "OK";
        }

        // After completing background task Dismiss the progress dialog
        protected void onPostExecute(String message) {
            // Dismiss the progress dialog
            dismissProgressDialog();

            // closePartita gives -1 when the request failed
            if(!problemi && result != -1) {
                // On success the value returned by the server is stored in DaGame.max and the
                // suspended score and level are reset. The athlete list for the current difficulty
                // is then loaded with closePartita set to true, so that task moves on to
                // AdsActivity.
                DaGame.max=result;
                DaGame.scoreSospeso=0;
                DaGame.livelloSospeso=1;
                GetListaAtleti listaAtleti = new GetListaAtleti(DaGame.difficoltaSospesa, true);
                listaAtleti.execute();
            } else {
                // A failed save still leads to AdsActivity after the error toast.
                Toast.makeText(GameoverActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                Intent i=new Intent(GameoverActivity.this, AdsActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * Loads the athletes for one level in the device language. When closePartita is true, a
     * successful load also leaves this screen for AdsActivity.
     */
    class GetListaAtleti extends AsyncTask<String, String, String> {

        private long livello;
        private boolean closePartita;
        private ArrayList<HashMap<String, String>> result;
        private boolean problemi;

        public GetListaAtleti(long livello, boolean closePartita){
            this.livello=livello;
            this.closePartita=closePartita;
        }

        public void onPreExecute() {
            super.onPreExecute();
            problemi=false;
        }
        protected String doInBackground(String... message) {

            SportController controller=new SportController();
            try {
                // If an exception is caught, result is never set. onPostExecute reads it only when
                // problemi is false.
                result=controller.getListaAtleti(livello, DaGame.deviceLanguage);
            } catch (UnsupportedEncodingException | ClientProtocolException e) {    // In the case of any other error ...
                showToastOnUiThread(R.string.connessioneErrore);
                problemi=true;	// Set the variable problemi to true
            } catch (SocketTimeoutException | ConnectTimeoutException e){   // In the case of connection is too slow or timeout is spiry ...
                showToastOnUiThread(R.string.connessioneLenta);
                problemi=true;  // Set the variable problemi to true
            }
            return "OK";
        }

        protected void onPostExecute(String message) {
            if(!problemi) {
                // An empty list replaces nothing and does not navigate, so the user stays on this
                // screen with no message.
                if (result.size()>0) {
                    if(DaGame.listaAtleti!=null){
                        // The previous list object is emptied before the static field is pointed
                        // at the new one.
                        DaGame.listaAtleti.clear();
                    }
                    DaGame.listaAtleti=result;
                    if(closePartita){
                        Intent i=new Intent(GameoverActivity.this, AdsActivity.class);
                        startActivity(i);
                        finish();
                    }
                }
            } else {
                Toast.makeText(GameoverActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Records a completed purchase on the server through NegozioController and then shows the
     * dialog that belongs to the product code.
     */
    class AggiornaProdottoComprato extends AsyncTask<String, String, String> {

        private String codice;
        private int valore;
        private boolean problemi, result;
        private Activity activity;
        private NegozioController controller;

        public AggiornaProdottoComprato(String codice, int valore, Activity activity) {
            this.codice=codice;
            this.valore=valore;
            this.activity=activity;
            result=false;
            controller=new NegozioController();
        }

        protected void onPreExecute() {
            super.onPreExecute();
            problemi=false;
        }

        protected String doInBackground(String... message) {
            try {
                // "continua" is recorded at 2.99 and "raddoppia" at 5.49, together with
                // DaGame.token and the fixed arguments -2 and 0. Any other code leaves result
                // false, which leads to the purchase-failed toast.
                switch(this.codice) {
                    case "continua":
                        result = controller.insertTransazione(DaGame.id, 2.99, DaGame.token, -2, 0);
                        break;
                    case "raddoppia":
                        result = controller.insertTransazione(DaGame.id, 5.49, DaGame.token, -2, 0);
                        break;

                }
            } catch (Exception e) {    // In the case of any other error ...
                showToastOnUiThread(R.string.connessioneErrore);
                problemi=true;	// Set the variable problemi to true
            }
            return "OK";
        }

        protected void onPostExecute(String message) {
            if(!problemi) {
                if (result) {
                    switch(this.codice) {
                        case "continua":
                            final Dialog dialog2 = new Dialog(GameoverActivity.this);
                            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog2.setContentView(R.layout.alert_ok);
                            TextView titolo = (TextView) dialog2.findViewById(R.id.titolo);
                            titolo.setText(Html.fromHtml(GameoverActivity.this.getString(R.string.continuaCompletato)));
                            TextView messaggio = (TextView) dialog2.findViewById(R.id.messaggio);
                            messaggio.setText(GameoverActivity.this.getString(R.string.continuaNuoveVite));
                            // Lives are restored to 5 before the dialog opens. Its OK button
                            // resumes play in PartitaActivity.
                            DaGame.vite=5;
                            final Button button = (Button) dialog2.findViewById(R.id.dialogButtonOK);
                            button.setText("OK");
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(GameoverActivity.this, PartitaActivity.class);
                                    startActivity(i);
                                    finish();
                                    dialog2.dismiss();
                                    finish();
                                }
                            });
                            dialog2.show();
                            Utility.setFullScreen(dialog2, activity, 90, 90);
                            break;
                        case "raddoppia":
                            final Dialog dialog = new Dialog(GameoverActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.alert_ok);
                            TextView titoloNa = (TextView) dialog.findViewById(R.id.titolo);
                            titoloNa.setText(GameoverActivity.this.getString(R.string.raddoppioCompletato));
                            TextView messaggioNa = (TextView) dialog.findViewById(R.id.messaggio);
                            messaggioNa.setText(GameoverActivity.this.getString(R.string.scoreFinale).concat(" ")+String.valueOf(DaGame.scoreSospeso*2));
                            DaGame.deleteGameStatus(GameoverActivity.this);
                            DaGame.vite=5;
                            DaGame.sospeso=0;
                            DaGame.difficoltaSospesa=1;
                            DaGame.puntiLivello=0;
                            DaGame.scoreSospeso=(DaGame.scoreSospeso*2);
                            DaGame.backAds="riepilogo";
                            // The dialog cannot be cancelled, so its OK button is the only way on,
                            // and that button is what sends the doubled score through
                            // ClosePartita.
                            dialog.setCancelable(false);
                            final Button button2 = (Button) dialog.findViewById(R.id.dialogButtonOK);
                            button2.setText("OK");
                            button2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ClosePartita is started before dismiss and finish(). Its
                                    // onPostExecute later runs the athlete list load and the move
                                    // to AdsActivity.
                                    new ClosePartita().execute();
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            dialog.show();
                            Utility.setFullScreen(dialog, activity, 90, 90);
                            break;
                    }

                } else {
                    // A server response of false and a caught exception both end with the same
                    // purchase-failed toast.
                    Toast.makeText(GameoverActivity.this, getString(R.string.negozioAcquistoKo), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(GameoverActivity.this, getString(R.string.negozioAcquistoKo), Toast.LENGTH_LONG).show();
            }
        }
    }

}

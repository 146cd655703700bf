/*
 * Runs the signed-in player's main screen: four fragments sit in a ViewPager, and a TabLayout
 * drives it with custom tab views whose icons change as tabs are selected. onCreate first sends
 * the Firebase token if it differs from DaGame.registrationId. A positive DaGame.id then builds
 * the pages, the tabs and a Google Play billing connection; otherwise the Facebook login is
 * cleared and the splash screen opens. A purchase goes purchase, then initiatePurchase, then
 * launchBillingFlow, and the result comes back through onPurchasesUpdated to handlePurchases.
 * handlePurchases acknowledges or consumes the purchase, and the listeners then start
 * AggiornaProdottoComprato to record it on the server. The static PRODUCT_ID and the client kept
 * in DaGame.billingClient link these asynchronous steps.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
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
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taldetix.R;
import com.taldetix.controllers.HomeController;
import com.taldetix.controllers.NegozioController;
import com.taldetix.model.DaGame;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * The billing client is built with this activity as its PurchasesUpdatedListener, so every billing
 * flow's result arrives in onPurchasesUpdated.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements ActionBar.TabListener, PurchasesUpdatedListener, ConsumeResponseListener {

    private ViewPager viewPager;
    private TextView titolo;
    private ActionBar actionBar;
    /**
     * SKU of the purchase in progress, set before the billing flow starts and read later by
     * handlePurchases and the completion listeners. Purchases whose SKU differs are ignored, and
     * because the field is static it outlives this activity instance.
     */
    public static String PRODUCT_ID = "";
    TabLayout tabLayout;

    /**
     * Icons for a selected tab, indexed by tab position 0 to 3 in the order the fragments are
     * added in setupViewPager.
     */
    private int[] tabIcons={
            R.drawable.home,
            R.drawable.classifica,
            R.drawable.sfida,
            R.drawable.negozio
    };
    /**
     * Starting icons: only home, position 0, is shown active, matching the page the pager opens
     * on.
     */
    private int[] tabIconsInizio={
            R.drawable.home,
            R.drawable.classifica_off,
            R.drawable.sfida_off,
            R.drawable.negozio_off
    };
    /**
     * Inactive icons, applied by onTabUnselected to the tab that loses selection.
     */
    private int[] tabIconsOff={
            R.drawable.home_off,
            R.drawable.classifica_off,
            R.drawable.sfida_off,
            R.drawable.negozio_off
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // No token yet on a first launch: there is nothing to send
        String token = FirebaseInstanceId.getInstance().getToken();
        // Sends the token only when one exists and differs from the stored one, so an unchanged
        // token causes no server call.
        if(token != null && !token.equals(DaGame.registrationId))
            new updateRegistrationId().execute();

        // A positive id marks a signed-in user. Any other value resets the login and returns to
        // the splash screen.
        if(DaGame.id > 0){

            MobileAds.initialize(getApplicationContext(),DaGame.ADMOB_APPUNIT);

            viewPager = (ViewPager) findViewById(R.id.pager);
            setupViewPager(viewPager);

            titolo = (TextView)findViewById(R.id.titolo);

            tabLayout=(TabLayout)findViewById(R.id.tablayout);
            // Creates one tab per adapter page, so setupViewPager must run before this and
            // setCustomTabs after it.
            tabLayout.setupWithViewPager(viewPager);
            setCustomTabs();

            // Each change inflates a new customtab view with the right icon and swaps it into the
            // tab. The existing custom view is never edited in place.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    View view = getLayoutInflater().inflate(R.layout.customtab, null);
                    View ico = view.findViewById(R.id.icon);
                    ico.setBackgroundResource(tabIcons[tab.getPosition()]);
                    if(tab!=null) {
                        tab.setCustomView(null);
                        tab.setCustomView(view);
                    }

                    viewPager.setCurrentItem(tab.getPosition());
                    // Titles follow the page order from setupViewPager: dashboard,
                    // classificaGenerale, classificaSfide, then negozio.
                    switch (tab.getPosition()) {
                        case 0:
                            titolo.setText(getString(R.string.dashboard));
                            break;
                        case 1:
                            titolo.setText(getString(R.string.classificaGenerale));
                            break;
                        case 2:
                            titolo.setText(getString(R.string.classificaSfide));
                            break;
                        case 3:
                            titolo.setText(getString(R.string.negozio));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onTabUnselected(final TabLayout.Tab tab) {
                    // Mirrors onTabSelected, with the inactive icon for the same position.
                    View view=getLayoutInflater().inflate(R.layout.customtab, null);
                    View ico=view.findViewById(R.id.icon);
                    ico.setBackgroundResource(tabIconsOff[tab.getPosition()]);
                    if(tab!=null) {
                        tab.setCustomView(null);
                        tab.setCustomView(view);
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Setup payments
            DaGame.billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            // Start setup. This is asynchronous and the specified listener will be called
            // once setup completes.
            // It also starts to report all the new purchases through onPurchasesUpdated() callback.
            DaGame.billingClient.startConnection(new BillingClientStateListener() {

                // After a successful connection, owned in-app purchases go to handlePurchases.
                // That method only acts on purchases matching PRODUCT_ID, so with an empty
                // PRODUCT_ID nothing is processed.
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Purchase.PurchasesResult result = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                        List<Purchase> purchases = result.getPurchasesList();
                        if (purchases != null && purchases.size() > 0)
                            handlePurchases(purchases);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Do nothing
                }
            });


            // The store list is fetched only when DaGame.pubblicita equals 1.
            if (DaGame.pubblicita == 1)
                new LoadNegozio().execute();


        }else{
            // The Facebook SDK is initialised first so LoginManager can log out. finish() removes
            // this activity, so Back from the splash screen does not return here.
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(MainActivity.this,SplashScreenActivity.class));
            finish();
        }

    }

    /**
     * Starts buying the SKU codice. If the shared client is ready the flow starts at once.
     * Otherwise a new client replaces DaGame.billingClient and the purchase waits for setup to
     * report OK; any other setup result drops the request with no message.
     */
    public void purchase(final String codice){

        if (DaGame.billingClient.isReady()) {
            PRODUCT_ID = codice;
            initiatePurchase(codice);
        } else {
            // Start setup. This is asynchronous and the specified listener will be called
            // once setup completes.
            // It also starts to report all the new purchases through onPurchasesUpdated() callback.
            DaGame.billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();

            DaGame.billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        PRODUCT_ID = codice;
                        initiatePurchase(codice);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Do nothing
                }
            });
        }

    }


        //Initiates the billing purchase flow
    private void initiatePurchase(String s){

        // Asks Play for the details of the single SKU s, then launches the billing flow for the
        // first entry returned. A failed query or an empty list ends here without any message.
        List<String> skuList = new ArrayList<>();
        PRODUCT_ID = s;

        skuList.add(s);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        if (s.equals("remove_ads"))
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        else
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // The answer comes on a later callback. launchBillingFlow takes MainActivity.this because
        // the purchase dialog is shown over an activity.
        DaGame.billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {

                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                            DaGame.billingClient.launchBillingFlow(MainActivity.this, flowParams);
                        }
                    }
                });

    }


    /**
     * Called by the client when a billing flow ends. ITEM_ALREADY_OWNED means Play still holds an
     * earlier purchase of the SKU, so owned purchases are queried again and passed on to be
     * finished now. Other codes, such as a user cancel, are ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Handle purchases update
            handlePurchases(purchases);

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Handle already owned items
            Purchase.PurchasesResult result = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            List<Purchase> purchases_owned = result.getPurchasesList();

            if (purchases_owned != null)
                handlePurchases(purchases_owned);

        }
    }


    //Handles the result of the payment


    void handlePurchases(List<Purchase>  purchases) {
        // Only purchases matching PRODUCT_ID that are in the PURCHASED state are handled; pending
        // ones wait for a later update. The order id is stored in DaGame.token before the purchase
        // is acknowledged or consumed.
        for (Purchase purchase : purchases) {
            if (PRODUCT_ID.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    DaGame.token = purchase.getOrderId();

                    // If not yet acknowledged, remove_ads is acknowledged so it stays owned, and
                    // every other SKU is consumed so it can be bought again.
                    if (PRODUCT_ID.equals("remove_ads")) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        DaGame.billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                    } else {

                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        DaGame.billingClient.consumeAsync(consumeParams, consumeListener);
                    }
                }else {
                    // If already acknowledged, the choice is reversed: remove_ads is consumed and
                    // other SKUs are acknowledged.
                    DaGame.token = purchase.getOrderId();
                    if (PRODUCT_ID.equals("remove_ads")) {

                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        DaGame.billingClient.consumeAsync(consumeParams, consumeListener);
                    } else {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        DaGame.billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
                    }
                }
            }
        }
    }

    /**
     * When acknowledging succeeds, the purchase of the current PRODUCT_ID is recorded on the
     * server with value 1. A failed result does nothing.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                new AggiornaProdottoComprato(PRODUCT_ID, 1, MainActivity.this).execute();
            }
        }
    };

    /**
     * Same as ackPurchase, for consumed purchases. Success records PRODUCT_ID with value 1, and
     * failure is silent.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                new AggiornaProdottoComprato(PRODUCT_ID, 1, MainActivity.this).execute();
            }

        }
    };


    /**
     * Unlike consumeListener, this stores the purchase token in DaGame.token and records the
     * purchase without checking the result code.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {
        DaGame.token = s;
        new AggiornaProdottoComprato(PRODUCT_ID, 1, this).execute();
    }

    /**
     * Sends the current Firebase token to the server on a background thread. Errors are shown to
     * the user only as toasts.
     */
    @SuppressWarnings("deprecation")
    class updateRegistrationId extends AsyncTask<String, String, String> {

        private HomeController controller = new HomeController();
        private boolean result, problemi = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            problemi = false;
        }

        @Override
        protected String doInBackground(String... arg0) {

            try {

                // Reads the token again here rather than reusing the value compared in onCreate.
                result = controller.updateRegistrationId(FirebaseInstanceId.getInstance().getToken());

            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                // Toasts must be shown on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, Html.fromHtml(getString(R.string.connessioneErrore)), Toast.LENGTH_LONG).show();
                    }
                });
                problemi=true;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, Html.fromHtml(getString(R.string.connessioneLenta)), Toast.LENGTH_LONG).show();
                    }
                });
                problemi=true;

            }

            // The return value is always OK; problemi is what records whether an exception
            // happened.
            return "OK";
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {


        }

    }

    /**
     * Closes the shared client. A later purchase call that finds it not ready builds and connects
     * a new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(DaGame.billingClient!=null)
            DaGame.billingClient.endConnection();

    }

    /**
     * Records a finished purchase of codice with value valore. Only remove_ads leads to a server
     * call; for any other code result stays false, so onPostExecute changes nothing.
     */
    @SuppressWarnings("deprecation")
    class AggiornaProdottoComprato extends AsyncTask<String, String, String> {

        private NegozioController controller = new NegozioController();
        private boolean result = false, problemi;
        private String codice;
        private int valore;
        private Activity activity;

        public AggiornaProdottoComprato(String codice, int valore, Activity a) {
            this.codice = codice;
            this.valore = valore;
            activity = a;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset here because the flag decides in onPostExecute whether local state is updated.
            problemi = false;
        }

        @Override
        protected String doInBackground(String... arg0) {

            try {
                if (codice.equals("remove_ads")) {
                    result = controller.aggiornaPubblicita(DaGame.id, valore);
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                    }
                });
                problemi = true;
            }


            return "OK";
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {

            // Local state changes only after the server confirmed. For example, remove_ads with
            // valore 1 sets DaGame.pubblicita to 1.
            if (!problemi && result) {


                if (codice.equals("remove_ads")) {
                    DaGame.pubblicita = valore;
                }
            }

        }

    }

    /**
     * Fetches the store rows for the current user on a background thread and hands them to
     * displayDati on the UI thread. After an error result stays null, which displayDati ignores.
     */
    @SuppressWarnings("deprecation")
    private class LoadNegozio extends AsyncTask<String, String, String> {

        private ArrayList<HashMap<String, String>> result;

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(String... arg0) {

            NegozioController controller = new NegozioController();

            try {

                result = controller.getNegozio(DaGame.id);
            } catch (Exception e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                    }
                });

            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String r) {
            displayDati(result);
        }

    }

    /**
     * The order added here fixes the tab positions that the icon arrays and the title switch rely
     * on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new FragmentMain());
        adapter.addFrag(new FragmentClassifica());
        adapter.addFrag(new FragmentClassificaSfida());
        adapter.addFrag(new FragmentNegozio());
        viewPager.setAdapter(adapter);
    }

    /**
     * Gives every tab its starting icon from tabIconsInizio. The loop runs over the tab count, so
     * the four tabs here match the four icons.
     */
    private void setCustomTabs(){
        for(int i=0;i<tabLayout.getTabCount();i++) {
            View customView=getLayoutInflater().inflate(R.layout.customtab, null);
            TabLayout.Tab tab=tabLayout.getTabAt(i);

            View ico=customView.findViewById(R.id.icon);
            ico.setBackgroundResource(tabIconsInizio[i]);

            if(tab!=null)
                tab.setCustomView(customView);
        }
    }


    /**
     * ActionBar.TabListener callback: moves the pager to the chosen tab and sets a page listener
     * that selects the matching navigation item when the user swipes.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

        viewPager.setCurrentItem(tab.getPosition());

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // on changing the page
                // make respected tab selected

                actionBar.setSelectedNavigationItem(arg0);

            }
        });

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Sends the whole task to the background instead of finishing, so Back leaves this activity
     * alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);

    }

    /**
     * Holds the pages in insertion order. getCount is the list size, so all fragments must be
     * added before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter{
        private final List<Fragment> mFragmentList = new ArrayList<>();
        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }
        @Override
        public int getCount() {
            return mFragmentList.size();
        }
        public void addFrag(Fragment fragment){
            mFragmentList.add(fragment);
        }
    }


    /**
     * Replaces DaGame.skuList with the codice value of every store row, in row order. A null or
     * empty list leaves the earlier SKUs in place.
     */
    private void displayDati(ArrayList<HashMap<String, String>> listaLatest) {
        if (listaLatest != null && listaLatest.size() > 0) {
            DaGame.skuList.clear();

            for (int i = 0; i < listaLatest.size(); i++) {
                DaGame.skuList.add(listaLatest.get(i).get("codice"));
            }

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", DaGame.skuList);
        }
    }

}

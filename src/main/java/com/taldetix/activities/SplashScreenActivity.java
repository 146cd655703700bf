/*
 * Shows the launch screen, sets up push notifications and the device language, checks the network,
 * then asks the server for the current version code before deciding where the user goes. onCreate
 * ends by starting CheckVersionCode. When the installed and server codes match, that task starts
 * the athlete and sport list downloads and reads saved credentials. It then starts a Facebook-id
 * login, a username/password login, or opens LoginActivity directly. The login tasks read the
 * credential fields set on the activity and the static DaGame values set here. On a mismatch a
 * dialog sends the user to the store page.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.groboot.pushapps.PushManager;
import com.taldetix.R;
import com.taldetix.controllers.LoginController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;
import com.taldetix.model.LoginResultGame;
import com.taldetix.utils.Connectivity;
import com.taldetix.utils.DatiSessione;
import com.taldetix.utils.JSONParser;
import com.taldetix.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class SplashScreenActivity extends Activity {

    /**
     * Shared by AttemptLogin and AttemptLoginByFbId; CheckVersionCode creates its own controller
     * instead.
     */
    private LoginController controller = new LoginController();

    private ProgressBar pb;

    /**
     * Filled from SharedPreferences in CheckVersionCode.onPostExecute and read on the background
     * thread of the login tasks, so they must be set before either login task is executed, as the
     * code does.
     */
    private String username, password, facebookId;

    /**
     * Installed version code; it stays 0 if the package lookup fails, so it then only matches a
     * server value of 0.
     */
    private int versionCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Aggiungo questo controllo per evitare la duplicazione dell'activity da parte del launcher
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();

            // Only a launcher MAIN intent arriving into an already running task is dropped; any
            // other intent still goes through the full splash flow.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Initialised before the App Link lookup and before LoginManager is used by the routing
        // code below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // The App Link target is only logged; it does not change where the splash routes.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        }

        setContentView(R.layout.activity_splashscreen);

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // The push manager is kept in DaGame so other screens share the same instance; init runs
        // before the registration id is read below.
        DaGame.pushAppsInstance = PushManager.getInstance(getApplicationContext());
        DaGame.pushAppsInstance.setDeviceIDType(2);
        PushManager.init(getApplicationContext(), DaGame.GOOGLE_API_PROJECT_NUMBER, DaGame.PUSHAPPS_APP_TOKEN);
        DaGame.pushAppsInstance.setShouldStackNotifications(true);
        DaGame.pushAppsInstance.setNotificationIcon(R.drawable.appicon);

        // Read once here; AttemptLogin sends it to the server together with the saved credentials.
        DaGame.registrationId = DaGame.pushAppsInstance.getDeviceRegistrationId();

        this.pb = (ProgressBar) this.findViewById(R.id.pb);
        this.pb.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // Only "en" and "it" are kept; any other language, e.g. "fr", becomes "en", and this value
        // is sent with the athlete and sport list requests.
        DaGame.deviceLanguage = Locale.getDefault().getLanguage();
        if(!DaGame.deviceLanguage.equals("en") && !DaGame.deviceLanguage.equals("it"))
            DaGame.deviceLanguage = "en";

        NetworkInfo ni = Connectivity.getNetworkInfo(this);
        // Offline or very slow connections show a non-cancelable dialog whose only button finishes
        // the activity, so no network task is started in that case.
        if (!Connectivity.isConnected(this) || Connectivity.isConnectionVerySlow(ni.getType(), ni.getSubtype())) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setContentView(R.layout.alert_ok);

            TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
            titolo.setText(getString(R.string.alertAttenzione));

            TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
            messaggio.setText(getString(R.string.connessioneAssente));

            dialog.setCancelable(false);

            Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            dialogButton.setText("OK");

            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    SplashScreenActivity.this.finish();
                }
            });

            dialog.show();
            Utility.setFullScreen(dialog, this, 90, 60);
        }
        else {
            // Slow but usable connections double both JSONParser timeouts through its static
            // setters; a 10000 ms timeout would become 20000 ms.
            if (!Connectivity.isConnectionFast(ni.getType(), ni.getSubtype())) {
                //The connection is slow
                JSONParser.setConnectionTimeout(JSONParser.getConnectionTimeout()*2);
                JSONParser.setSocketTimeout(JSONParser.getSocketTimeout()*2);
                Toast.makeText(this, getString(R.string.connessioneLenta), Toast.LENGTH_LONG).show();
            }
            // Fast, or slow with the timeouts doubled above: check the version
            {
                // Reset before the lookup so a failed lookup leaves 0 rather than a stale value.
                versionCode = 0;

                PackageManager manager = this.getPackageManager();

                try {
                    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                    versionCode = info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Started only after versionCode is set, because CheckVersionCode.onPostExecute
                // compares against it.
                new CheckVersionCode().execute();
            }
        }
    }

    /**
     * Fetches the parameter list; the "valore" entry of the first row is treated as the server's
     * version code.
     */
    private class CheckVersionCode extends AsyncTask<String, String, String> {
        private ArrayList<HashMap<String, String>> result;
        /**
         * Set on the background thread when a request fails and read in onPostExecute; AsyncTask
         * makes doInBackground's writes visible there.
         */
        private boolean problemi;

        @Override
        protected void onPreExecute() {
            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            // A fresh controller local to this task, separate from the activity's field.
            LoginController controller = new LoginController();

            try {
                result = controller.getListaParametri();
            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneErrore);
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneLenta);
                problemi = true;
            }

            // The returned string is ignored; onPostExecute relies only on result and problemi.
            return "OK";
        }

        @Override
        protected void onPostExecute(String args) {
            if (!problemi) {
                // An empty parameter list is handled like a connection error: a toast is shown and
                // the task is moved to the background instead of being finished.
                if (result.size() > 0) {
                    // The value must parse as an int, otherwise parseInt throws; for example "42"
                    // only lets an installed versionCode of 42 continue.
                    int serverCode = Integer.parseInt(result.get(0).get("valore"));

                    if (versionCode == serverCode) {
                        // The list downloads run alongside the login attempt and only store their
                        // results in DaGame; the routing below does not wait for them.
                        new GetListaAtleti().execute();
                        new GetListaSport().execute();

                        SharedPreferences prefs = getSharedPreferences(
                                DatiSessione.PREFS_NAME, 0);

                        // The default "0" makes a missing saved id become DaGame.id 0, which
                        // AttemptLoginByFbId tests.
                        DaGame.id = Integer.parseInt(prefs.getString(DatiSessione.KEY_ID, "0"));
                        username = prefs.getString(DatiSessione.KEY_USERNAME, "");
                        password = prefs.getString(DatiSessione.KEY_PASSWORD, "");
                        facebookId = prefs.getString(DatiSessione.KEY_FACEBOOKID, "");

                        // A saved Facebook id takes precedence. Username/password login needs both
                        // values non-empty; otherwise any Facebook session is logged out and
                        // LoginActivity opens.
                        if (facebookId != null && !"".equals(facebookId)) {
                            new AttemptLoginByFbId().execute();
                        } else {
                            if (username != null && !"".equals(username) && password != null && !"".equals(password)) {
                                new AttemptLogin().execute();
                            }
                            else{
                                LoginManager.getInstance().logOut();
                                Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    } else {
                        // Any difference, older or newer, shows the store dialog; the splash stays
                        // open with no further navigation.
                        creaDialogPlaystore(SplashScreenActivity.this,
                                getString(R.string.alertAttenzione),
                                getString(R.string.vaiPlayStore),
                                R.layout.alert_ok);
                    }
                } else {
                    Toast.makeText(SplashScreenActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                    // moveTaskToBack(true) hides the whole task without finishing this activity.
                    moveTaskToBack(true);
                }
            } else {
                Toast.makeText(SplashScreenActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Builds a non-cancelable dialog from the given layout. Its OK button dismisses it and opens
     * the app's store listing with ACTION_VIEW; this activity is not finished.
     */
    private void creaDialogPlaystore(Context context, String titolo, String messaggio, int layout){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(layout);

        TextView txtTitolo = (TextView) dialog.findViewById(R.id.titolo);
        txtTitolo.setText(titolo);

        TextView txtMessaggio = (TextView) dialog.findViewById(R.id.messaggio);
        txtMessaggio.setText(messaggio);

        dialog.setCancelable(false);

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setText(getString(R.string.alertBtnOk));

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.taldetix"));
                startActivity(intent);
            }
        });

        dialog.show();
        Utility.setFullScreen(dialog, this, 90, 60);
    }

    /**
     * Downloads the athlete list for DaGame.difficoltaSospesa and the device language into
     * DaGame.listaAtleti.
     */
    private class GetListaAtleti extends AsyncTask<String, String, String> {
        private ArrayList<HashMap<String, String>> result;
        private boolean problemi;

        @Override
        protected void onPreExecute() {
            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            SportController controller = new SportController();

            try {
                result = controller.getListaAtleti(DaGame.difficoltaSospesa, DaGame.deviceLanguage);
            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneErrore);
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneLenta);
                problemi = true;
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String args) {
            if (!problemi) {
                // The old list is cleared only when the new one has entries. The assignment below
                // still replaces it even when the new list is empty, leaving DaGame.listaAtleti
                // empty.
                if (result.size() > 0 && DaGame.listaAtleti != null)
                    DaGame.listaAtleti.clear();

                DaGame.listaAtleti = result;
            } else
                Toast.makeText(SplashScreenActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the alternative sports list, passing 0L and the device language, into
     * DaGame.listaSport.
     */
    private class GetListaSport extends AsyncTask<String, String, String> {
        private ArrayList<HashMap<String, String>> result;
        private boolean problemi;

        @Override
        protected void onPreExecute() {
            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            SportController controller = new SportController();

            try {
                result = controller.getAlternativeSport(0L, DaGame.deviceLanguage);
            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneErrore);
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneLenta);
                problemi = true;
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String args) {
            if (!problemi) {
                // Unlike the athlete list, an empty response keeps the previous DaGame.listaSport.
                if (result.size() > 0) {
                    DaGame.listaSport = result;
                }
            } else {
                Toast.makeText(SplashScreenActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Logs in with the saved username, password and push registration id; error code "000" means
     * success and opens MainActivity, any other code opens LoginActivity.
     */
    class AttemptLogin extends AsyncTask<String, String, String> {
        private LoginResultGame result;
        private boolean problemi;

        @Override
        protected void onPreExecute() {
            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                result = controller.effettuaLogin(username, password, DaGame.registrationId);
            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneErrore);
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneLenta);
                problemi = true;
            }

            // A failed call leaves result null, since it is only assigned on success.
            return result != null ? result.getErrorCode() : null;
        }

        @Override
        protected void onPostExecute(String args) {
            // Because failures leave result null, every network error lands in the else branch and
            // opens LoginActivity.
            if(result != null) {
                if (!problemi) {
                    if ("000".equals(result.getErrorCode())) {
                        FacebookSdk.sdkInitialize(getApplicationContext());
                        // A LoginManager callback with empty handlers is registered before moving
                        // on to MainActivity.
                        CallbackManager callbackManager = CallbackManager.Factory.create();
                        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException error) {

                            }
                        });

                        startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                        finish();
                    } else {
                        //Vado al LoginActivity perchè il code non è "000"
                        Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            else{
                //Vado al LoginActivity perchè result è null
                startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                finish();
            }
        }
    }

    /**
     * Logs in using only the saved Facebook id, routing like AttemptLogin but also logging out of
     * Facebook on every path that does not reach MainActivity.
     */
    class AttemptLoginByFbId extends AsyncTask<String, String, String> {
        private LoginResultGame result;
        private boolean problemi;

        @Override
        protected void onPreExecute() {
            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                result = controller.effettuaLoginByFbId(facebookId);
                // Tests the id loaded from preferences, not the login result. With no saved id
                // (default 0) LoginActivity is started here, before onPostExecute runs its own
                // routing.
                if (DaGame.id <= 0) {
                    startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));//LOGIN PAGE
                    finish();
                }
            } catch (UnsupportedEncodingException | ClientProtocolException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneErrore);
                problemi = true;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                Utility.showToastOnUiThread(SplashScreenActivity.this, R.string.connessioneLenta);
                problemi = true;
            }

            return result != null ? result.getErrorCode() : null;
        }

        @Override
        protected void onPostExecute(String args) {
            if(result != null) {
                if (!problemi) {
                    if ("000".equals(result.getErrorCode())) {
                        FacebookSdk.sdkInitialize(getApplicationContext());
                        CallbackManager callbackManager = CallbackManager.Factory.create();

                        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {

                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException error) {

                            }
                        });

                        startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                        finish();
                    } else {
                        //Vado al LoginActivity perchè il code non è "000"
                        LoginManager.getInstance().logOut();
                        Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
                else
                    LoginManager.getInstance().logOut();
            }
            else{
                //Vado al LoginActivity perchè result è null
                LoginManager.getInstance().logOut();
                startActivity(new Intent(SplashScreenActivity.this, LoginActivity.class));
                finish();
            }
        }
    }
}

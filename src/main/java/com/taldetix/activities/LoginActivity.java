/*
 * Shows the log-in form, runs each log-in attempt on an AsyncTask and, when the server answers
 * "000", stores the session in shared preferences before switching to MainActivity. The typed path
 * and the Facebook path end in the same AttemptLogin task; the Facebook one starts when the SDK's
 * callback reports success with the user's id. The SDK is initialised and its callback registered
 * in onCreate, before any button can start a Facebook log-in, and onActivityResult forwards
 * results to the same CallbackManager.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.taldetix.R;
import com.taldetix.controllers.LoginController;
import com.taldetix.model.DaGame;
import com.taldetix.model.LoginResultGame;
import com.taldetix.utils.DatiSessione;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Log-in by username and password or by Facebook. A successful log-in saves the session that
 * SplashScreenActivity reads at the next start, then opens MainActivity.
 */
public class LoginActivity extends Activity {

	/**
	 * One controller serves every attempt this activity makes.
	 */
	private LoginController controller = new LoginController();
	private CallbackManager callbackManager;
	private EditText editUsername, editPassword;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		editUsername = (EditText) findViewById(R.id.username);
		editPassword = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.btnLogin);

		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The task is built with the Facebook user id, so it ignores the typed fields and
				// calls the Facebook log-in.
				new AttemptLogin(loginResult.getAccessToken().getUserId()).execute();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				Toast.makeText(LoginActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
			}
		});

		addListenerOnButton();
	}

	public void addListenerOnButton() {
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AttemptLogin(null).execute();
			}
		});

		findViewById(R.id.btnRegistrati).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
				// Finishing takes the log-in screen off the back stack, so Back from registration
				// does not return here.
				finish();
			}
		});

		findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward, the Facebook callback registered in onCreate never learns how the
		// log-in screen ended.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs in by the Facebook id when there is one, otherwise by the typed username and password.
	 */
	class AttemptLogin extends AsyncTask<String, String, String> {

		private final String facebookId;
		private String username = "";
		private String password = "";
		private LoginResultGame result;
		private boolean problemi;
		// String resource of the error to show on the UI thread
		private int messaggioErrore;

		AttemptLogin(String facebookId) {
			this.facebookId = facebookId;
		}

		@Override
		protected void onPreExecute() {
			problemi = false;
			// Blocks a second tap from starting a parallel attempt; every branch of onPostExecute
			// makes the button clickable again.
			loginButton.setClickable(false);
			if (facebookId == null) {
				// Views are read here, on the UI thread, because doInBackground runs off it; for a
				// Facebook log-in the credentials stay empty strings.
				username = editUsername.getText().toString();
				password = editPassword.getText().toString();
			}
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				if (facebookId != null)
					result = controller.effettuaLoginByFbId(facebookId);
				else
					result = controller.effettuaLogin(username, password, DaGame.registrationId);
			} catch (UnsupportedEncodingException | ClientProtocolException e) {
				messaggioErrore = R.string.connessioneErrore;
				problemi = true;
			} catch (SocketTimeoutException | ConnectTimeoutException e) {
				messaggioErrore = R.string.connessioneLenta;
				problemi = true;
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String args) {
			loginButton.setClickable(true);
			if (problemi) {
				Toast.makeText(LoginActivity.this, getString(messaggioErrore), Toast.LENGTH_LONG).show();
			} else if (result != null && "000".equals(result.getErrorCode())) {
				SharedPreferences.Editor editor = getSharedPreferences(DatiSessione.PREFS_NAME, 0).edit();
				// DaGame.id as it stands after the controller's log-in call. A Facebook log-in
				// saves empty username and password plus the Facebook id. A typed one saves an
				// empty Facebook id.
				editor.putString(DatiSessione.KEY_ID, String.valueOf(DaGame.id));
				editor.putString(DatiSessione.KEY_USERNAME, username);
				editor.putString(DatiSessione.KEY_PASSWORD, password);
				editor.putString(DatiSessione.KEY_FACEBOOKID, facebookId != null ? facebookId : "");
				// apply writes the preferences asynchronously, without holding up the UI thread
				// before MainActivity starts.
				editor.apply();

				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			} else {
				Toast.makeText(LoginActivity.this, getString(R.string.loginErrato), Toast.LENGTH_LONG).show();
			}
		}
	}
}

/*
 * Account-creation screen: it takes a username (at most 30 characters), a password and an email,
 * checks them locally, then registers and logs in on a background task before opening the main
 * screen. A tap on the register button makes it unclickable and starts AttemptRegister.
 * onPreExecute either shows a progress dialog or shows a toast and cancels. doInBackground
 * registers and, on code "000", logs in. onPostExecute turns the final code into navigation or a
 * toast. Back, from either path, returns to the login screen.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taldetix.R;
import com.taldetix.controllers.LoginController;
import com.taldetix.controllers.RegisterController;
import com.taldetix.model.DaGame;
import com.taldetix.model.LoginResultGame;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class RegisterActivity extends Activity {

	private RegisterController controller;
	private LoginController loginController;
	private EditText editUsername, editPassword, editEmail;
	private Button registerButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		editUsername = (EditText) findViewById(R.id.username);
		// setFilters replaces any filters already on the field, so this single length filter is
		// the only one left.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(30);
		editUsername.setFilters(FilterArray); //limito il numero dei caratteri dell'username
		editPassword = (EditText) findViewById(R.id.password);
		editEmail = (EditText) findViewById(R.id.mail);
		registerButton = (Button) findViewById(R.id.btnRegister);
		registerButton.setTransformationMethod(null); //per evitare il maiuscolo default
		
		addListenerOnButton();
		
		controller = new RegisterController();
	    loginController = new LoginController();
	}
	
	/**
	 * Only clickability is switched, so a tap during a running request never reaches the listener;
	 * each rejection path and onPostExecute switch it back on.
	 */
	private void disableButtons(){
		registerButton.setClickable(false);
	}
	
	private void enableButtons(){
		registerButton.setClickable(true);
	}
	
	///////////////////////////////////////////////////////////////////////////////
    //				GESTISCE I CLICK SUI BOTTONI DELLA SCHERMATA
    ///////////////////////////////////////////////////////////////////////////////
    public void addListenerOnButton() {  	
    	//clicco sul bottone per registrarmi
    	registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	new AttemptRegister().execute(); //register
            }

        });
	}
    
    @Override
    public void onBackPressed() {
		back();
    }
    
    private void back() {
		// finish() drops this screen from the back stack, so pressing back on the login screen
		// does not return here.
		Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
    }
    
    @Override
 	protected void onDestroy() {
    	if (registerButton != null)
    		registerButton = null;
    	
    	super.onDestroy();	
    }

	/**
	 * Each tap builds and runs a new instance, because an AsyncTask can be executed only once.
	 */
	class AttemptRegister extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog;
		private LoginResultGame result;
		private String username;
		private String password;
		private String email;
		private boolean problemi;
		
		/**
		 * The constructor runs on the UI thread at tap time, before execute(), so the button is
		 * already off when the checks begin.
		 */
		public AttemptRegister() {
			disableButtons();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The flag is reset per run. doInBackground sets it when a network exception has
			// already shown its own toast, and onPostExecute then skips outcome handling.
			problemi = false;
 
			//recupero delle variabili
			username = editUsername.getText().toString(); //username
			password = editPassword.getText().toString(); //password
			email = editEmail.getText().toString(); //email
			
        	// The local check returns a code string. "000" passes, and each code listed below has
        	// its own message. Any other code reaches default and leaves the task running.
        	switch(controller.checkValori(username, password, email))
        	{
	    		case "000":
	    			//TUTTO OK
	    	        pDialog = new ProgressDialog(RegisterActivity.this);
	    	        pDialog.setMessage(getString(R.string.caricamentoMex));
	    	        pDialog.setIndeterminate(false);
	    	        // Cancelling the dialog only hides it; the request continues and onPostExecute
	    	        // still runs.
	    	        pDialog.setCancelable(true);
	    	        pDialog.show();
	    			break;
	    		
		    	case "001": 
		    		//campi mancanti
		    		Toast.makeText(RegisterActivity.this, getString(R.string.campiMancanti), Toast.LENGTH_LONG).show();
			    	enableButtons();
		    		// A task cancelled here never runs doInBackground or onPostExecute, so the
		    		// button must be re-enabled on this path.
		    		cancel(true);
			    	break;
        		case "002": 
		    		//mail errata
        			Toast.makeText(RegisterActivity.this,getString(R.string.mailErrata), Toast.LENGTH_LONG).show();
			    	enableButtons();
		    		cancel(true);
			    	break;
		    	case "004": 
		    		//password troppo corta
		    		Toast.makeText(RegisterActivity.this, getString(R.string.passwordCorta), Toast.LENGTH_LONG).show();
			    	enableButtons();
		    		cancel(true);
			    	break;	
		    	case "006": 
		    		//username non valido
		    		Toast.makeText(RegisterActivity.this, getString(R.string.caratteriNonValidi), Toast.LENGTH_LONG).show();
			    	enableButtons();
		    		cancel(true);
			    	break;			 
		    	default:
			    	break;
        	}

		}

		@Override
		protected String doInBackground(String... args) {
			
			try {
				// Login runs only after a successful registration, so result ends up holding the
				// login's code in that case and the registration's code otherwise. The login uses
				// DaGame.username, not the local username.
				result = controller.effettuaRegistrazione(username, password, email, "", "0", DaGame.deviceLanguage);
				if("000".equals(result.getErrorCode()))
					result = loginController.effettuaLogin(DaGame.username, password, DaGame.registrationId);
			} catch (UnsupportedEncodingException | ClientProtocolException e) {
				//i toast vanno mostrati sul thread della UI
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RegisterActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
					}
				});
				problemi = true;
			} catch (SocketTimeoutException | ConnectTimeoutException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RegisterActivity.this, getString(R.string.connessioneLenta), Toast.LENGTH_LONG).show();
					}
				});
				problemi = true;
			}
			// The returned code reaches onPostExecute as file_url, but onPostExecute reads the
			// result field instead.
			return result != null ? result.getErrorCode() : null;
		}

		protected void onPostExecute(String file_url) {
			// The button is re-enabled before the outcome is known, so any failure can be retried.
			// A screen destroyed meanwhile (a rotation) has let go of its button in onDestroy, and
			// its window, which held the dialog, is gone.
			if (registerButton != null) {
				enableButtons();
				pDialog.dismiss();
			}
			
			//controllo sulle problematiche di connessione
			if(!problemi)
			{
				// Here "000" means registration and login both passed. finish() keeps back from
				// reopening this form over the main screen.
				if ("000".equals(result.getErrorCode()))
				{
					String successReg = getString(R.string.alertSuccesso);
					Toast.makeText(RegisterActivity.this, successReg, Toast.LENGTH_LONG).show();
					Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				else if ("002".equals(result.getErrorCode()))
				{
					String errorReg = getString(R.string.regUsernamePresente);
					Toast.makeText(RegisterActivity.this, errorReg, Toast.LENGTH_LONG).show();
				} 
				else if ("005".equals(result.getErrorCode()))
				{			
					String errorReg = getString(R.string.regMailPresente);
					Toast.makeText(RegisterActivity.this, errorReg, Toast.LENGTH_LONG).show();
				}
				else 
				{			
					// The raw code is appended to the generic message. For example, "003" is shown
					// after the regErroreGenerico text.
					String errorReg = getString(R.string.regErroreGenerico) + result.getErrorCode();
					Toast.makeText(RegisterActivity.this, errorReg, Toast.LENGTH_LONG).show();
				}
			}

		}

	}
}

/*
 * Lets a logged-in player pick one of ten difficulty levels, then loads an athlete list for that
 * level and creates a challenge on the server. If DaGame.id is not positive, onCreate logs out of
 * Facebook and sends the user to the splash screen instead. Tapping a level icon stores the choice
 * in the static DaGame.livelloSfidaScelto and dims the other nine icons. The gioca button starts
 * GetListaAtletiPerSfida, whose onPostExecute stores the list in DaGame.listaAtletiSfida and only
 * then starts StartSfida, so the two requests always run one after the other. StartSfida records
 * the challenge id and opens AdsActivity or SfidaActivity, while back and annulla reset the level
 * to 0 and return to MainActivity.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.taldetix.R;
import com.taldetix.controllers.SfidaController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;
import com.taldetix.model.Sfida;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Activity che permette al giocatore di scegliere il livello di difficolta' per lo scontro fra campioni 
 *
 */
public class ScegliLivelloActivity extends Activity {
	/**
	 * The ten level icons; the selected one is drawn at alpha 255 and every other one at 128,
	 * roughly half opacity.
	 */
	private ImageView liv1;
	private ImageView liv2;
	private ImageView liv3;
	private ImageView liv4;
	private ImageView liv5;
	private ImageView liv6;
	private ImageView liv7;
	private ImageView liv8;
	private ImageView liv9;
	private ImageView liv10;
	private Button annulla;
	private Button gioca;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sceglilivello);
		// A non-positive player id means nobody is logged in, so the views are never bound and
		// addListener is not called. The SDK is initialised before LoginManager is used, and
		// finish() keeps this screen off the back stack.
		if(DaGame.id<=0){
			FacebookSdk.sdkInitialize(getApplicationContext());
			LoginManager.getInstance().logOut();
			startActivity(new Intent(ScegliLivelloActivity.this, SplashScreenActivity.class));
			finish();
		}else{
			annulla = (Button)findViewById(R.id.annulla);
			// Passing null removes the button's text transformation, so the label appears as
			// written in the resources rather than in all caps.
			annulla.setTransformationMethod(null);
			gioca = (Button)findViewById(R.id.gioca);
			gioca.setTransformationMethod(null);
			
			liv1 = (ImageView)findViewById(R.id.liv1);
			liv2 = (ImageView)findViewById(R.id.liv2);
			liv3 = (ImageView)findViewById(R.id.liv3);
			liv4 = (ImageView)findViewById(R.id.liv4);
			liv5 = (ImageView)findViewById(R.id.liv5);
			liv6 = (ImageView)findViewById(R.id.liv6);
			liv7 = (ImageView)findViewById(R.id.liv7);
			liv8 = (ImageView)findViewById(R.id.liv8);
			liv9 = (ImageView)findViewById(R.id.liv9);
			liv10 = (ImageView)findViewById(R.id.liv10);
			// Listeners are attached only after all ten icons are found, because each handler
			// changes the alpha of every icon.
			addListener();
		}
	}
	
	@Override
	public void onBackPressed() {
		//Se l'utente premere il tasto back del dispositivo ritrna al menu principale
		DaGame.livelloSfidaScelto=0;
		// MainActivity is started explicitly and this activity is finished, instead of calling
		// super. Resetting the level to 0 above clears the choice, so a later visit shows no level
		// as selected.
		startActivity(new Intent(ScegliLivelloActivity.this, MainActivity.class));
		finish();
	}

	/**
	 * Each level listener writes its own number (1 to 10) into DaGame.livelloSfidaScelto and sets
	 * the alpha of all ten icons. For example, tapping liv3 stores 3, sets liv3 to 255 and the
	 * other nine to 128, so exactly one icon looks selected.
	 */
	private void addListener() {
		liv1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=1;
				liv1.setImageAlpha(255);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
			}
		});
		
		liv2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=2;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(255);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
				
			}
		});
		
		liv3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=3;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(255);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
				
			}
		});
		
		liv4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=4;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(255);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
				
			}
		});
		
		liv5.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=5;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(255);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
				
			}
		});
		
		liv6.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=6;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(255);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
				
			}
		});
		
		liv7.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=7;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(255);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
				
			}
		});
		
		liv8.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=8;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(255);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(128);
			}
		});
		
		liv9.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=9;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(255);
				liv10.setImageAlpha(128);
			}
		});
		
		// The last level, 10, follows the same pattern as the other nine listeners.
		liv10.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DaGame.livelloSfidaScelto=10;
				liv1.setImageAlpha(128);
				liv2.setImageAlpha(128);
				liv3.setImageAlpha(128);
				liv4.setImageAlpha(128);
				liv5.setImageAlpha(128);
				liv6.setImageAlpha(128);
				liv7.setImageAlpha(128);
				liv8.setImageAlpha(128);
				liv9.setImageAlpha(128);
				liv10.setImageAlpha(255);
			}
		});
		
		annulla.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling behaves like the back key: the level goes back to 0 and the user
				// returns to the main menu.
				DaGame.livelloSfidaScelto=0;
				startActivity(new Intent(ScegliLivelloActivity.this, MainActivity.class));
				finish();
				
			}
		});
		
		gioca.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Level 0 means nothing has been chosen yet, so the request is not started and a
				// toast asks the user to pick a level. The current level is passed to the task's
				// constructor.
				if(DaGame.livelloSfidaScelto != 0){
					new GetListaAtletiPerSfida(DaGame.livelloSfidaScelto).execute();
				}else{
					Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.scegliLivello), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}
	
	/**
     * AsyncTask per la chiamata asincrona al server per ANDARE a creare una nuova sfida
     */
    class StartSfida extends AsyncTask<String, String, String> {

        /**
         * Cleared in onPreExecute, set in doInBackground when the network call throws, and read on
         * the UI thread in onPostExecute to decide the outcome.
         */
        private boolean problemi = false;
        private SfidaController controller = new SfidaController();
        private Sfida result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
        	try {
				// args[0] is the level, passed as text by GetListaAtletiPerSfida and parsed back
				// to a Long. The challenge is created for the logged-in player DaGame.id.
				result = controller.creaSfida(DaGame.id, Long.valueOf(args[0]));
			} catch (UnsupportedEncodingException | ClientProtocolException e) {
				// I Toast vanno mostrati sul thread UI
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG);
						toast.show();
					}
				});
				problemi = true;
			} catch (SocketTimeoutException | ConnectTimeoutException e1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.connessioneLenta), Toast.LENGTH_LONG);
						toast.show();
					}
				});
				problemi = true;
			}

            // The returned string is not used: onPostExecute decides success from problemi and
            // reads the created Sfida from the result field.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
        	// On failure this connessioneErrore toast is shown after any toast already posted from
        	// doInBackground.
        	if(!problemi){
        		// The opponent's name is shown only when DaGame.usernameAvversario is non-null.
        		if(DaGame.usernameAvversario != null){
					Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.alertSfida).concat(" ").concat(DaGame.usernameAvversario), Toast.LENGTH_LONG);
					toast.show();
				}
        		// The challenge id and backAds are written to DaGame before either activity
        		// starts, so the next screen can read them. This activity is not finished here.
        		DaGame.codiceSfida = this.result.getId();
        		DaGame.backAds = "sfida";
        		// A pubblicita value of 0 routes through AdsActivity; any other value opens
        		// SfidaActivity directly.
        		if(DaGame.pubblicita == 0){
					Intent intent = new Intent(ScegliLivelloActivity.this, AdsActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(ScegliLivelloActivity.this, SfidaActivity.class);
					startActivity(intent);
				}
        	}else{
        		Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG);
				toast.show();
        	}
        }
    }
	
	private class GetListaAtletiPerSfida extends AsyncTask<String, String, String>{

		private boolean problemi;
		/**
		 * Athlete rows as returned by SportController.getListaAtleti, one map per row.
		 */
		private ArrayList<HashMap<String, String>> result;
		/**
		 * The level is copied when the task is built, so later taps do not change this request,
		 * and StartSfida creates the challenge at the same level.
		 */
		private long livelloScelto;
		
		public GetListaAtletiPerSfida(long livelloScelto){
			this.livelloScelto = livelloScelto;
		}
		
		@Override
		protected void onPreExecute(){
			problemi=false;
		}
		
		@Override
		protected String doInBackground(String... args){
			SportController sportController = new SportController();
			try {
				// The list depends on both the chosen level and DaGame.deviceLanguage.
				result = sportController.getListaAtleti(livelloScelto,DaGame.deviceLanguage);
			} catch (UnsupportedEncodingException | ClientProtocolException e ) {
				// I Toast vanno mostrati sul thread UI
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG);
						toast.show();
					}
				});
				problemi=true;
			} catch (SocketTimeoutException | ConnectTimeoutException e1) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.connessioneLenta), Toast.LENGTH_LONG);
						toast.show();
					}
				});
				problemi=true;
			}
			return "OK";
		}
		
		@Override
		protected void onPostExecute(String result){
			if(!problemi){
				// clear() empties the old list object in place, so any other holder of that
				// reference also sees it empty. This happens only when the new list has entries.
				// An empty result still replaces the shared list on the next line, but the old
				// list object is left intact.
				if(this.result.size()>0 && DaGame.listaAtletiSfida != null){
					DaGame.listaAtletiSfida.clear();
				}
				DaGame.listaAtletiSfida = this.result;
				// StartSfida runs only after the athlete list has been stored, so the challenge is
				// never created without the list. The level is passed as text, and StartSfida
				// parses it back to a Long.
				new StartSfida().execute(String.valueOf(livelloScelto));
			}else{
				//Messaggio di errore se si verificano problemi riguardo la connessione ad internet
				Toast toast = Toast.makeText(ScegliLivelloActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}

/*
 * Runs one quiz question. It picks a random athlete from the static DaGame state, shows the
 * matching sport and three other sports in shuffled boxes, and counts down 11 seconds. Tapping the
 * right box adds the whole seconds left to the level and total score. A wrong tap or the timer
 * running out costs a life, unless the paid second-chance help absorbs one wrong tap. Every result
 * ends in a dialog whose button starts a fresh instance for the next question, or opens
 * GameoverActivity once lives reach zero. Reaching 30 level points raises the level, stores the
 * state and uploads it through SalvaPartita, which may raise the difficulty, grant a life and
 * reload athletes through GetListaAtleti.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.taldetix.R;
import com.taldetix.controllers.HomeController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Each instance handles a single question. Moving on always starts a new PartitaActivity and
 * finishes this one, so per-question fields such as tentativo, puoiCambiare and the timer start
 * fresh, while everything lasting lives in DaGame's static fields.
 */
public class PartitaActivity extends Activity {

	private TextView atleta, ris1, ris2, ris3, ris4, livello, puntiTotali, puntiLivello, vite, coins, tempo;
	private LinearLayout cambia, doppia;
	private ProgressBar progBar;
	/**
	 * Level points shown on the progress bar, taken from DaGame.puntiLivello at creation and not
	 * updated afterwards, because the screen is replaced after every answer.
	 */
	private int progress;
	/**
	 * Stays null when onCreate leaves early (invalid id or no athlete), which is why onDestroy
	 * checks it before cancelling.
	 */
	private CountDownTimer counter = null;
	/**
	 * Countdown length in milliseconds, set to 11000 in onCreate; the whole seconds left become
	 * the points for a correct answer.
	 */
	private int tempoAlgoritmoCounter = 0;
	/**
	 * Points needed to pass a level, used both as the progress bar maximum and by
	 * checkLivelloSuperato. With an 11-second timer a single answer gives about 10 points at most,
	 * so several quick correct answers are needed.
	 */
	int sogliaLivello = 30;
	/**
	 * Difficulty when this question started. SalvaPartita may raise DaGame.difficoltaSospesa in
	 * the background, so the exit/continue buttons compare against this saved value to tell
	 * whether a new difficulty was just unlocked.
	 */
	long difficoltaPrecedente = 0;
	/**
	 * Set to true only when the second-chance help is bought in the doppia handler.
	 */
	boolean puoiCambiare = false;
	/**
	 * Set by the Esci button so that the unlock dialog's OK goes to MainActivity rather than to a
	 * new question.
	 */
	boolean esciSbloccoDifficolta = false;
	/**
	 * Second-chance state: 0 means no help, 1 means the help is bought and unused, and 2 means one
	 * wrong tap has already been absorbed. Any wrong tap after that takes the life-losing branch.
	 */
	int tentativo = 0;

	// PartitaActivity( gestisce un tentativo di risposta da parte dell'utente )
	// Nel caso in cui lo User esaurisce le vite si accede alla GameoverActivity

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partita);

		// A non-positive DaGame.id is treated as no usable session. The Facebook login is cleared
		// and the splash screen is restarted; no question is built and counter stays null.
		if(DaGame.id <= 0){
            // The SDK is initialised before LoginManager is used, because this screen can be
            // reached without it having been set up.
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(PartitaActivity.this, SplashScreenActivity.class));
            finish();
        }else{

				atleta = (TextView) findViewById(R.id.atleta);
				ris1 = (TextView) findViewById(R.id.ris1);
				ris2 = (TextView) findViewById(R.id.ris2);
				ris3 = (TextView) findViewById(R.id.ris3);
				ris4 = (TextView) findViewById(R.id.ris4);
				livello = (TextView) findViewById(R.id.livello);
				tempo = (TextView) findViewById(R.id.tempo);
				puntiLivello = (TextView) findViewById(R.id.puntiLivello);
				puntiTotali = (TextView) findViewById(R.id.puntiTotali);
				vite = (TextView) findViewById(R.id.vite);
				coins = (TextView) findViewById(R.id.coins);
				cambia = (LinearLayout) findViewById(R.id.laySalta);
				doppia = (LinearLayout) findViewById(R.id.layDoppia);

				livello.setText(String.valueOf(DaGame.livelloSospeso));
				// The level progress appears as points over the threshold, for example "12/30".
				puntiLivello.setText(String.valueOf(DaGame.puntiLivello).concat("/").concat(String.valueOf(sogliaLivello)));
				puntiTotali.setText(String.valueOf(DaGame.scoreSospeso));
				vite.setText(String.valueOf(DaGame.vite));
				coins.setText(String.valueOf(DaGame.coins));

				progBar = (ProgressBar) findViewById(R.id.progBar);
				// Restores the points already earned in the current level, so the bar continues
				// from where the previous question left it.
				progress = DaGame.puntiLivello;
				progBar.setMax(sogliaLivello);
				progBar.setProgress(progress);
                // Captured before any save can change DaGame.difficoltaSospesa; see the field
                // comment.
                difficoltaPrecedente = DaGame.difficoltaSospesa;

				// randomItem returns an empty map instead of throwing when the list is empty or
				// null, so the size check below decides whether a question can be built.
				HashMap<String, String> atleta_randomico = randomItem(DaGame.listaAtleti);

				// With no athlete available the screen returns to the splash screen, leaving the
				// timer unset.
				if(atleta_randomico.size() > 0){

				DaGame.atleta = atleta_randomico;
				atleta.setText(DaGame.atleta.get("nome"));
				// The athlete's sport id is a string, compared below against each sport's "id"
				// value.
				String idsport = DaGame.atleta.get("idsport");

				// cerco lo sport all'interno della lista_sport in base all'id dell'atleta
				int giusto = 0;
				int listaSize = DaGame.listaSport.size();
				for(int i=0; i<listaSize;i++){
					if(DaGame.listaSport.get(i).get("id").equals(idsport)) giusto = i;
				}
				// The wrong choices are the three sports after the correct one, wrapping around
				// the list. For example, with 6 sports and giusto = 4 they are indexes 5, 0 and 1.
				// With fewer than four sports, some indexes repeat and the same name appears in
				// more than one box.
				int altro_1 = (giusto+1)%listaSize;
				int altro_2 = (giusto+2)%listaSize;
				int altro_3 = (giusto+3)%listaSize;


				// These maps are stored in DaGame so the click handlers and result dialogs can
				// read the correct name after onCreate returns.
				DaGame.sportCorretto = DaGame.listaSport.get(giusto);
				DaGame.sport1 = DaGame.listaSport.get(altro_1);
				DaGame.sport2 = DaGame.listaSport.get(altro_2);
				DaGame.sport3 = DaGame.listaSport.get(altro_3);

				// The four names are shuffled, so the correct sport can land in any box.
				associaAlternativeRandom(ris1, ris2, ris3, ris4,
                        DaGame.sportCorretto.get("nome"), DaGame.sport1.get("nome"), DaGame.sport2.get("nome"), DaGame.sport3.get("nome"));

				tempoAlgoritmoCounter = 11000;
				// Ticks every 100 ms, so the seconds label and DaGame.tempoRisparmiato stay close
				// to the real time left.
				counter = new CountDownTimer(tempoAlgoritmoCounter, 100) {

					public void onTick(long millisUntilFinished) {
						// Integer division truncates, so 7450 ms left gives 7. This value is later
						// both the points awarded and the "+ n" shown in dialogs.
						DaGame.tempoRisparmiato = (int) (millisUntilFinished/1000);
						tempo.setText(String.valueOf(DaGame.tempoRisparmiato));
					}

					// Running out of time costs one life and shows the generic outcome dialog
					// (esito 2) with the time-up title; that dialog then decides between the next
					// question and game over.
					public void onFinish() {
						//alert scaduto tempo
						DaGame.vite -= 1;
						vite.setText(String.valueOf(DaGame.vite));
						alertRisultato(2, getString(R.string.tempoScaduto), DaGame.sportCorretto.get("nome"));
					}
				}.start();

				// Listeners are attached only after DaGame.sportCorretto is set, because every
				// answer handler reads it.
				addListener();

				}else{
                    startActivity(new Intent(PartitaActivity.this, SplashScreenActivity.class));
                    finish();
				}

	          }
	}

	/**
	 * Attaches four answer handlers that differ only in the box they read, plus the two paid
	 * helps. The timer keeps running through all of these until a result dialog cancels it.
	 */
	private void addListener() {

		ris1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The match is made on the displayed sport name, not on an id, so two sports with
				// the same name would both count as correct.
				if (DaGame.sportCorretto.get("nome").equals(ris1.getText())) {
					// A correct answer adds the seconds left to both counters. For example, with 7
					// seconds left, level points go from 20 to 27 and the total score rises by 7.
					DaGame.puntiLivello = DaGame.puntiLivello + DaGame.tempoRisparmiato;
					DaGame.scoreSospeso = DaGame.scoreSospeso + DaGame.tempoRisparmiato;
					// Picks either the ordinary correct dialog or the level-up path, depending on
					// the new level points.
					checkLivelloSuperato(DaGame.puntiLivello, sogliaLivello);
				} else {
					// When the help is active and unused, the first wrong tap only greys out that
					// box and marks the help as used; no life is lost, and the question and timer
					// continue.
					if(puoiCambiare && tentativo < 2){
						tentativo = 2;
						// disabilito la risposta sbagliata
						ris1.setBackgroundResource(R.drawable.shape_casella_ko);
					}else{
						// The life is taken before the dialog opens, so the dialog's OK sees the
						// updated count when choosing between the next question and game over.
						DaGame.vite -= 1;
						vite.setText(String.valueOf(DaGame.vite));
						alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
					}
				}
			}
		});

		// Same rules as the first box's handler, applied to the second box.
		ris2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DaGame.sportCorretto.get("nome").equals(ris2.getText())) {
					DaGame.puntiLivello = DaGame.puntiLivello + DaGame.tempoRisparmiato;
					DaGame.scoreSospeso = DaGame.scoreSospeso + DaGame.tempoRisparmiato;
					checkLivelloSuperato(DaGame.puntiLivello, sogliaLivello);
				} else {
					if(puoiCambiare && tentativo < 2){
						tentativo = 2;
						// disabilito la risposta sbagliata
						ris2.setBackgroundResource(R.drawable.shape_casella_ko);
					}else{
						DaGame.vite -= 1;
						vite.setText(String.valueOf(DaGame.vite));
						alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
					}
				}
			}
		});

		// Same rules as the first box's handler, applied to the third box.
		ris3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DaGame.sportCorretto.get("nome").equals(ris3.getText())) {
					DaGame.puntiLivello = DaGame.puntiLivello + DaGame.tempoRisparmiato;
					DaGame.scoreSospeso = DaGame.scoreSospeso + DaGame.tempoRisparmiato;
					checkLivelloSuperato(DaGame.puntiLivello, sogliaLivello);
				} else {
					if(puoiCambiare && tentativo < 2){
						tentativo = 2;
						// disabilito la risposta sbagliata
						ris3.setBackgroundResource(R.drawable.shape_casella_ko);
					}else{
						DaGame.vite -= 1;
						vite.setText(String.valueOf(DaGame.vite));
						alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
					}
				}
			}
		});

		// Same rules as the first box's handler, applied to the fourth box.
		ris4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DaGame.sportCorretto.get("nome").equals(ris4.getText())) {
					DaGame.puntiLivello = DaGame.puntiLivello + DaGame.tempoRisparmiato;
					DaGame.scoreSospeso = DaGame.scoreSospeso + DaGame.tempoRisparmiato;
					checkLivelloSuperato(DaGame.puntiLivello, sogliaLivello);
				} else {
					if(puoiCambiare && tentativo < 2){
						tentativo = 2;
						// disabilito la risposta sbagliata
						ris4.setBackgroundResource(R.drawable.shape_casella_ko);
					}else{
						DaGame.vite -= 1;
						vite.setText(String.valueOf(DaGame.vite));
						alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
					}
				}
			}
		});

		// The skip help costs 5 coins and replaces the question with a fresh instance, with no
		// points and no life lost. The coin label is not updated here, because the new screen
		// reads DaGame.coins. The new random athlete is drawn independently and can be the same
		// one.
		cambia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			    if(DaGame.coins >= 5){

                    cambia.setBackgroundResource(R.drawable.shape_aiuto_attivato);

                    DaGame.coins = DaGame.coins - 5;
                    // The timer is stopped before leaving, so the old question cannot run out and
                    // take a life while this screen is closing.
                    counter.cancel();
                    startActivity(new Intent(PartitaActivity.this, PartitaActivity.class));
                    finish();

                }else{

                    Toast.makeText(PartitaActivity.this, getString(R.string.creditoInsufficiente), Toast.LENGTH_LONG).show();

                }

			}
		});

		// The second-chance help costs 2 coins. Each tap that can be paid for deducts coins again
		// and sets tentativo back to 1, which re-arms the help even if it has already been used.
		doppia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if(DaGame.coins >= 2){

                    doppia.setBackgroundResource(R.drawable.shape_aiuto_attivato);

                    DaGame.coins = DaGame.coins - 2;
                    coins.setText(String.valueOf(DaGame.coins));
                    puoiCambiare = true;
                    tentativo = 1;

                }else{

                    Toast.makeText(PartitaActivity.this, getString(R.string.creditoInsufficiente), Toast.LENGTH_LONG).show();

                }
			}
		});

	}

	/*********************************************************************************************/
    /******************************** GESTIONE LIVELLO SUPERATO **********************************/
	/*********************************************************************************************/

	public void alertLivelloSuperato() {
		// Level-up path: the timer stops first so it cannot take a life while the dialog is open.
		// The dialog cannot be cancelled and confirms the points just earned. Its button saves
		// locally and then uploads through SalvaPartita, whose result dialog decides how the game
		// continues.
		counter.cancel();

		final Dialog dialog = new Dialog(PartitaActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_livellosuperato);

		KonfettiView konfettiView = dialog.findViewById(R.id.viewKonfetti1);
		konfettiView.build()
				.addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
				.setDirection(0.0, 359.0)
				.setSpeed(5f, 5f)
				.setFadeOutEnabled(true)
				.setTimeToLive(5000L)
				.addShapes(Shape.CIRCLE, Shape.CIRCLE)
				.setPosition(-50f, 2000f, -50f, -50f)
				.stream(30000, 5000L);

		TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
		titolo.setText(getString(R.string.alertLivelloSuperato));

		TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
		// Shows the points added by the last answer, for example "+ 7", not the level total.
		messaggio.setText("+".concat(" ").concat(String .valueOf(DaGame.tempoRisparmiato)));

		titolo.setTextColor(getResources().getColor(R.color.colorGreen));
		messaggio.setTextColor(getResources().getColor(R.color.colorGreen));
		TextView label = (TextView) dialog.findViewById(R.id.label);
		label.setVisibility(View.INVISIBLE);

		// The level is advanced when the dialog is built, before the user taps Salva. The local
		// store and SalvaPartita's difficulty formula therefore both see the new level.
		DaGame.puntiLivello = 0;
		DaGame.livelloSospeso = DaGame.livelloSospeso + 1;

		dialog.setCancelable(false);

		Button buttonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
		buttonOk.setText(getString(R.string.salva));
		buttonOk.setTransformationMethod(null);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

                // The old stored status is removed and the new one written before the upload, so
                // the device keeps the new level even if the server call fails.
                DaGame.deleteGameStatus(PartitaActivity.this);
                DaGame.storePartitaStatus(PartitaActivity.this);
                // Control continues in SalvaPartita.onPostExecute, which shows either the
                // exit/continue dialog or an error dialog.
                new SalvaPartita().execute();

			}
		});
		dialog.show();
		Utility.setFullScreen(dialog, PartitaActivity.this, 90, 80);
	}

	/*******************************************************************************************/
    /******************************** GESTIONE ESITO RISPOSTA **********************************/
    /*******************************************************************************************/

	// esito => 0(sbagliato) 1(corretto) 2(altro)

	public void alertRisultato(int esito, String msg_custom, String alternativa_corretta) {
		// Stopping the timer first keeps a still-running countdown from calling onFinish and
		// taking another life while the dialog is open; when called from onFinish itself, the
		// cancel has no effect.
		counter.cancel();

		final Dialog dialog = new Dialog(PartitaActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Only esito 1 uses the success layout; wrong answers (0) and every other case (2, such as
		// time-up or a connection error) share the failure layout.
		if(esito == 1){
			dialog.setContentView(R.layout.alert_risultatook);
		}else{
			dialog.setContentView(R.layout.alert_risultatoko);
		}

		TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
		TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
		TextView risposta = (TextView) dialog.findViewById(R.id.risposta);
		// The correct sport is shown whatever the outcome.
		risposta.setText(alternativa_corretta);

		if(esito == 1){
			titolo.setText(getString(R.string.rispostaEsatta));
			messaggio.setText("+".concat(" ").concat(String .valueOf(DaGame.tempoRisparmiato)));
		}else if(esito == 0){
			titolo.setText(getString(R.string.rispostaErrata));
		}else{
			// For esito 2 the caller supplies the title, which lets the timeout and the upload
			// failure reuse this dialog.
			titolo.setText(msg_custom);
		}
		// The dialog cannot be cancelled and the activity ignores back, so OK is the only way
		// forward.
		dialog.setCancelable(false);

		Button buttonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
		buttonOk.setText(getString(R.string.alertBtnOk));
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The decision uses the lives left after any deduction. For example, a wrong
				// answer with 1 life leaves 0 and opens GameoverActivity.
				if(DaGame.vite > 0){
					startActivity(new Intent(PartitaActivity.this, PartitaActivity.class));
					finish();
				}else{
					startActivity(new Intent(PartitaActivity.this, GameoverActivity.class));
					finish();
				}
			}
		});
		dialog.show();
		Utility.setFullScreen(dialog, PartitaActivity.this, 90, 60);
	}

    // Verifica se il livello è stato superato oppure no

    public void checkLivelloSuperato(int puntiLivello, int sogliaLivello){
        // The parameters shadow the fields of the same name. For example, 27 level points plus a
        // 5-point answer gives 32, which is at least 30, so the level-up dialog opens; 25 points
        // would show the ordinary correct dialog.
        if (puntiLivello < sogliaLivello) alertRisultato(1,"", DaGame.sportCorretto.get("nome"));
        else alertLivelloSuperato();
    }

	// il tasto indietro è disabilitato durante la partita
	@Override
	public void onBackPressed(){
	}

	// A screen destroyed while its question runs (a rotation) must not take a life when time is up
	@Override
	protected void onDestroy() {
		// counter can be null here when onCreate returned early.
		if (counter != null)
			counter.cancel();
		super.onDestroy();
	}

	/**
	 * Returns one uniformly random element of the list. An empty list makes nextInt(0) throw and a
	 * null list throws on size(); both are caught, and the empty map created first is returned.
	 * The returned map is the list's own element, so DaGame.atleta shares it with
	 * DaGame.listaAtleti.
	 */
	public static HashMap<String, String> randomItem(ArrayList<HashMap<String, String>> items) {
        HashMap<String, String> item = new HashMap<String, String>();
        try{
		    Random rand = new Random();
		    item = items.get(rand.nextInt(items.size()));
        }catch(Exception e){
            e.printStackTrace();
        }
		return item;
	}

	/**
	 * The TextView parameters shadow the fields; the caller passes the fields themselves.
	 * Collections.shuffle gives each of the four names the same chance of landing in each box.
	 */
	public void associaAlternativeRandom(TextView ris1, TextView ris2, TextView ris3, TextView ris4,
			String alternativa_ok, String alternativa_1, String alternativa_2, String alternativa_3) {

		// creiamo la lista delle alternative
		ArrayList<String> alternative = new ArrayList<String>();
		alternative.add(alternativa_ok);
		alternative.add(alternativa_1);
		alternative.add(alternativa_2);
		alternative.add(alternativa_3);

		Collections.shuffle(alternative);

		ris1.setText(alternative.get(0));
		ris2.setText(alternative.get(1));
		ris3.setText(alternative.get(2));
		ris4.setText(alternative.get(3));

	}

	/********************************************************************************************
    /********************************* CARICAMENTO DATI SUL SERVER ******************************
    /********************************************************************************************/

    class SalvaPartita extends AsyncTask<String, String, String> {

        /**
         * result stays false if salvaPartita throws, so onPostExecute treats both an exception and
         * a false return as failure.
         */
        private HomeController controller = new HomeController();
        private boolean result;
        private boolean problemi = false;

        public SalvaPartita() {
        }

        /*
         *
         * Prima di eseguire il task in background, imposta il valore della variabile problemi,
         * per determinare se ci sono problemi oppure no
         *
         */

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before each run so that only exceptions from this upload mark it as failed.
            problemi = false;
        }

        /*
         *
         * Se vengono riscontrati dei problemi di connessione, vengono catturate le eccezioni e viene
         * modificato il valore della variabile problemi
         *
         */

        @Override
        protected String doInBackground(String... strings) {

            try{

                // Difficulty follows the level in blocks of five: levels 1–5 map to 1, 6–10 to 2,
                // and so on. For example, level 6 gives (5 / 5) + 1 = 2, which exceeds 1, so the
                // difficulty rises by exactly one step. This runs on the background thread and
                // changes DaGame directly.
                if((((DaGame.livelloSospeso - 1) / 5) +1) > DaGame.difficoltaSospesa) {
                    DaGame.difficoltaSospesa = DaGame.difficoltaSospesa + 1;
                }

                // Sends the whole current state (level, score, difficulty and coins) for
                // DaGame.id; the boolean reply is checked in onPostExecute.
                result = controller.salvaPartita(DaGame.id, DaGame.livelloSospeso, DaGame.scoreSospeso, DaGame.difficoltaSospesa, DaGame.coins);

            }catch(UnsupportedEncodingException | ClientProtocolException e) {
                // Toasts need the UI thread, so the message is posted there from the background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PartitaActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                    }
                });
                problemi = true;
            } catch(SocketTimeoutException | ConnectTimeoutException e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PartitaActivity.this, getString(R.string.connessioneLenta), Toast.LENGTH_LONG).show();
                    }
                });
                problemi = true;
            }

            // The return value is always "OK". Success or failure is carried by problemi and result.
            return "OK";
        }

        /*
         *
         * Se la connessione va a buon fine, viene mostrato il dialog per uscire o continuare
         * la partita
         *
         */

        @Override
        protected void onPostExecute(String s) {

            // On failure (an exception, or false from the controller) an error dialog takes the
            // place of the exit/continue one; the level-passed dialog has already been dismissed.
            if(problemi == false && result){

                // Built only after a successful save. It offers Continua, which starts the next
                // question, and Esci, which returns to the main screen; either one may first pass
                // through the difficulty-unlock dialog.
                final Dialog dialog = new Dialog(PartitaActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.alert_escicontinua);

                TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
                titolo.setText(getString(R.string.alertLivelloSuperato));

                TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
                messaggio.setText("+".concat(" ").concat(String .valueOf(DaGame.tempoRisparmiato)));

                titolo.setTextColor(getResources().getColor(R.color.colorGreen));
                messaggio.setTextColor(getResources().getColor(R.color.colorGreen));
                TextView label = (TextView) dialog.findViewById(R.id.label);
                label.setText(getString(R.string.datiSalvati));

                dialog.setCancelable(false);

                Button buttonEsci = (Button) dialog.findViewById(R.id.esci);
                buttonEsci.setTransformationMethod(null);

                Button buttonContinua = (Button) dialog.findViewById(R.id.continua);
                buttonContinua.setTransformationMethod(null);
                buttonContinua.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Uses the value captured in onCreate, because DaGame.difficoltaSospesa
                        // may already have been raised in doInBackground. For example, with
                        // difficoltaPrecedente 1 and level 6, 2 > 1, so the unlock is rewarded.
                        if((((DaGame.livelloSospeso - 1) / 5) +1) > difficoltaPrecedente) {

                            // aggiungo una vita
                            DaGame.vite++;

                            // aggiorno la lista degli atleti
                            new GetListaAtleti(DaGame.difficoltaSospesa, false).execute();
                            // salvo la partita sbloccata
                            DaGame.deleteGameStatus(PartitaActivity.this);
                            // Stored after the extra life is added, so the local status includes
                            // it. GetListaAtleti runs asynchronously and replaces
                            // DaGame.listaAtleti only when its download finishes.
                            DaGame.storePartitaStatus(PartitaActivity.this);

                            // Shadows the outer dialog; inside this block, the OK handler
                            // dismisses this unlock dialog.
                            final Dialog dialog = new Dialog(PartitaActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.alert_sbloccadifficolta);

                            KonfettiView konfettiView = dialog.findViewById(R.id.viewKonfetti1);
                            konfettiView.build()
                                    .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                                    .setDirection(0.0, 359.0)
                                    .setSpeed(5f, 5f)
                                    .setFadeOutEnabled(true)
                                    .setTimeToLive(5000L)
                                    .addShapes(Shape.CIRCLE, Shape.CIRCLE)
                                    .setPosition(-50f, 2000f, -50f, -50f)
                                    .stream(30000, 5000L);

                            TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
                            titolo.setText(getString(R.string.vitaGuadagnata));

                            TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
                            // Shows the difficulty number just reached, read from DaGame after the
                            // background increment.
                            messaggio.setText(getString(R.string.difficoltaSbloccata).concat(" ").concat(String .valueOf(DaGame.difficoltaSospesa)));

                            messaggio.setTextColor(getResources().getColor(R.color.colorGreen));

                            dialog.setCancelable(false);

                            Button buttonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
                            buttonOk.setText(getString(R.string.alertBtnOk));
                            buttonOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    startActivity(new Intent(PartitaActivity.this, PartitaActivity.class));
                                    finish();
                                }
                            });
                            dialog.show();
                            Utility.setFullScreen(dialog, PartitaActivity.this, 90, 80);

                        }else{
                            // No new difficulty: the next question starts directly.
                            startActivity(new Intent(PartitaActivity.this, PartitaActivity.class));
                            finish();
                        }

                    }
                });
                // Same unlock handling as Continua, but the flow ends at MainActivity instead of a
                // new question.
                buttonEsci.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Set before the unlock dialog is built, so that dialog's OK handler sends
                        // the user to MainActivity.
                        esciSbloccoDifficolta = true;

                        if((((DaGame.livelloSospeso - 1) / 5) +1) > difficoltaPrecedente) {

                            // aggiungo una vita
                            DaGame.vite++;

                            // aggiorno la lista degli atleti
                            new GetListaAtleti(DaGame.difficoltaSospesa, false).execute();
                            // salvo la partita sbloccata
                            DaGame.deleteGameStatus(PartitaActivity.this);
                            DaGame.storePartitaStatus(PartitaActivity.this);

                            final Dialog dialog = new Dialog(PartitaActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.alert_sbloccadifficolta);

                            KonfettiView konfettiView = dialog.findViewById(R.id.viewKonfetti1);
                            konfettiView.build()
                                    .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                                    .setDirection(0.0, 359.0)
                                    .setSpeed(5f, 5f)
                                    .setFadeOutEnabled(true)
                                    .setTimeToLive(5000L)
                                    .addShapes(Shape.CIRCLE, Shape.CIRCLE)
                                    .setPosition(-50f, 2000f, -50f, -50f)
                                    .stream(30000, 5000L);

                            TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
                            titolo.setText(getString(R.string.vitaGuadagnata));

                            TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
                            messaggio.setText(getString(R.string.difficoltaSbloccata).concat(" ").concat(String .valueOf(DaGame.difficoltaSospesa)));

                            messaggio.setTextColor(getResources().getColor(R.color.colorGreen));

                            dialog.setCancelable(false);

                            Button buttonOk = (Button) dialog.findViewById(R.id.dialogButtonOK);
                            buttonOk.setText(getString(R.string.alertBtnOk));
                            buttonOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // The flag was set by Esci just before this dialog was
                                    // created.
                                    if(esciSbloccoDifficolta){
                                        startActivity(new Intent(PartitaActivity.this, MainActivity.class));
                                        finish();
                                    }else{
                                        startActivity(new Intent(PartitaActivity.this, PartitaActivity.class));
                                        finish();
                                    }
                                }
                            });
                            dialog.show();
                            Utility.setFullScreen(dialog, PartitaActivity.this, 90, 80);

                        }else{
                            // No unlock: the user leaves straight to the main screen.
                            startActivity(new Intent(PartitaActivity.this, MainActivity.class));
                            finish();
                        }

                    }
                });

                // Back on the exit/continue dialog leaves for MainActivity without the unlock
                // handling. Returning true consumes every key event the dialog receives, including
                // non-back keys.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
                        if(i == KeyEvent.KEYCODE_BACK){
                            dialog.dismiss();
                            startActivity(new Intent(PartitaActivity.this, MainActivity.class));
                            finish();
                        }
                        return true;
                    }
                });


                dialog.show();
                Utility.setFullScreen(dialog, PartitaActivity.this, 90, 80);

            }else{
                // Shown in addition to any toast already posted from doInBackground.
                Toast.makeText(PartitaActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                // The level is kept on the device; OK goes on to the next question
                alertRisultato(2, getString(R.string.connessioneErrore), DaGame.sportCorretto.get("nome"));
            }

        }

    }

    /********************************************************************************************
     /******************************* SCARICAMENTO LISTA ATLETI **********************************
    /********************************************************************************************/

    class GetListaAtleti extends AsyncTask<String, String, String> {

        /**
         * Stays null unless the controller call completes; onPostExecute reads it only when no
         * exception was caught.
         */
        private ArrayList<HashMap<String, String>> result;
        private boolean problemi;
        /**
         * The difficulty to load athletes for; every call here passes DaGame.difficoltaSospesa. It
         * shadows the livello TextView field.
         */
        private long livello;
        /**
         * When true, a successful load also leaves for MainActivity; every call here passes false,
         * so only the list is replaced.
         */
        private boolean closePartita;

        public GetListaAtleti(long livello, boolean closePartita) {
            super();
            this.livello = livello;
            this.closePartita = closePartita;
        }

        @Override
        public void onPreExecute() {
            problemi = false;
        }

        @Override
        protected String doInBackground(String... strings) {

            SportController controller = new SportController();

            try{
                // Athlete data is requested for the difficulty and the device language stored in
                // DaGame.
                result = controller.getListaAtleti(livello, DaGame.deviceLanguage);
            }catch(UnsupportedEncodingException | ClientProtocolException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PartitaActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                    }
                });
                problemi=true;
            } catch(SocketTimeoutException | ConnectTimeoutException e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PartitaActivity.this, getString(R.string.connessioneLenta), Toast.LENGTH_LONG).show();
                    }
                });
                problemi = true;
            }

            return "OK";
        }

        @Override
        protected void onPostExecute(String s) {

            if(problemi == false){

                // An empty reply leaves the current athlete list in place.
                if(result.size() > 0){

                    // The old list object is emptied before the reference is swapped, so any other
                    // holder of that same list sees it empty.
                    if(DaGame.listaAtleti !=null && DaGame.listaAtleti.size()>0) DaGame.listaAtleti.clear();
                    DaGame.listaAtleti = result;

                    if(closePartita){
                        startActivity(new Intent(PartitaActivity.this, MainActivity.class));
                        finish();
                    }

                }

            }else{
                // Shown in addition to the toast already posted from doInBackground; the game goes
                // on with the previous athlete list.
                Toast.makeText(PartitaActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
            }

        }

    }

}

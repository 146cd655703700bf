/*
 * Runs one turn of a ten-turn quiz challenge: it draws a random athlete, offers four sport names
 * and scores a correct pick by the whole seconds left on an 11-second countdown. Each turn is a
 * fresh instance of this activity; answering, timing out or skipping ends either by restarting it
 * or, after turn 10, by saving the challenge. Turn, points, coins, the drawn athlete and the four
 * options live in static DaGame fields, so they survive those restarts, while the double-chance
 * help state belongs to the instance. SalvaSfida sends the final score on a background thread and
 * opens SfidaRiepilogoActivity on success.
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
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.taldetix.R;
import com.taldetix.controllers.SfidaController;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class SfidaActivity extends Activity
{
    /**
     * lay1 and layAvversario are shown alternately: the opponent block when DaGame holds an
     * opponent name, lay1 otherwise.
     */
    private LinearLayout lay1;
    private LinearLayout layAvversario;
    private LinearLayout cambia;
    private LinearLayout doppia;
    private ProgressDialog pDialog;

    private TextView atleta;
    private TextView turno;
    private TextView ris1;
    private TextView ris2;
    private TextView ris3;
    private TextView ris4;
    private TextView usernameAvversario;
    private TextView puntiAvversario;
    private TextView tempo;
    private TextView puntiSfida;
    private TextView coins;
    /**
     * Stays null when onCreate takes the splash-screen branch, which is why onDestroy checks it
     * before cancelling.
     */
    private CountDownTimer counter = null;
    /**
     * Total countdown in milliseconds, set in onCreate to one second more than the ten seconds
     * that can be scored.
     */
    private int tempoAlgoritmoCounter = 0;
    /**
     * Double-chance help state: tentativo is 0 when the help is not bought, 1 when one wrong pick
     * may be forgiven and 2 once that is spent. Both fields start fresh with each turn's new
     * instance.
     */
    boolean puoiCambiare = false;
    int tentativo = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sfida);

        // A non-positive DaGame.id means the user's data is missing, so the else branch logs out
        // and returns to the splash screen instead of building the turn.
        if (DaGame.id > 0)
        {
            turno  = (TextView) findViewById(R.id.turno);
            atleta = (TextView) findViewById(R.id.atleta);
            ris1 = (TextView) findViewById(R.id.ris1);
            ris2 = (TextView) findViewById(R.id.ris2);
            ris3 = (TextView) findViewById(R.id.ris3);
            ris4 = (TextView) findViewById(R.id.ris4);
            lay1 = (LinearLayout) findViewById(R.id.lay1);
            layAvversario = (LinearLayout) findViewById(R.id.layAvversario);
            usernameAvversario  = (TextView) findViewById(R.id.usernameAvversario);
            puntiAvversario  = (TextView) findViewById(R.id.puntiAvversario);
            tempo  = (TextView) findViewById(R.id.tempo);
            puntiSfida  = (TextView) findViewById(R.id.puntiSfida);
            coins  = (TextView) findViewById(R.id.coins);
            cambia = (LinearLayout) findViewById(R.id.laySalta);
            doppia = (LinearLayout) findViewById(R.id.layDoppia);

            // For turn 3 the label reads the turn string followed by "3/10"; turnoSfida only
            // advances through the result dialog's OK button.
            turno.setText(getString(R.string.turno).concat(" ").concat(String.valueOf(DaGame.turnoSfida)).concat("/10"));

            if (DaGame.usernameAvversario != null)
            {
                usernameAvversario.setText(getString(R.string.lblAvversario).concat(" ").concat(DaGame.usernameAvversario));
                puntiAvversario.setText(String.valueOf(DaGame.puntiSfidaAvversario));
                layAvversario.setBackgroundColor(Color.BLACK);
                lay1.setVisibility(View.GONE);
            }
            else
            {
                lay1.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the opponent block's space in the layout.
                layAvversario.setVisibility(View.INVISIBLE);
            }

            puntiSfida.setText(String.valueOf(DaGame.puntiSfida));
            coins.setText(String.valueOf(DaGame.coins));

            //	Disegno l'atleta a caso da interrogare
            DaGame.atleta = SfidaActivity.randomItem(DaGame.listaAtletiSfida);
            atleta.setText(DaGame.atleta.get("nome"));

            //	Recupero il suo sport
            String s = DaGame.atleta.get("idsport");
            // Index of the athlete's sport, found by matching each sport's "id" against the
            // athlete's "idsport"; it stays 0 when nothing matches, and when several match the
            // last one wins.
            int sportCorretto = 0;
            for (int i = 0; i < DaGame.listaSport.size(); i++)
                if (DaGame.listaSport.get(i).get("id").equals(s))
                    sportCorretto = i;

            // The three wrong options are the next three sports in list order, wrapping round:
            // with 6 sports and the correct one at index 4 they are 5, 0 and 1. They differ from
            // each other and from the correct one only when listaSport has at least four entries.
            int uno = (sportCorretto + 1) % DaGame.listaSport.size();
            int due = (sportCorretto + 2) % DaGame.listaSport.size();
            int tre = (sportCorretto + 3) % DaGame.listaSport.size();

            //	Inserisco i quattro risultati in una struttura dati
            DaGame.sportCorretto = DaGame.listaSport.get(sportCorretto);
            DaGame.sport1 = DaGame.listaSport.get(uno);
            DaGame.sport2 = DaGame.listaSport.get(due);
            DaGame.sport3 = DaGame.listaSport.get(tre);

            //	Mischio le risposte e le distribuisco sui quattro riquadri
            associaAlternativeRandom(ris1, ris2, ris3, ris4, DaGame.sportCorretto.get("nome"), DaGame.sport1.get("nome"), DaGame.sport2.get("nome"), DaGame.sport3.get("nome"));

            //	Abilito il conteggio alla rovescia per l'algoritmo del tempo risparmiato
            tempoAlgoritmoCounter = 11000; // 10 secondi + 1 secondo
            // Ticks every 100 ms; the callbacks run on the main thread, so they can update the
            // views directly.
            counter = new CountDownTimer(tempoAlgoritmoCounter, 100)
            {
                @Override public void onTick(long millisUntilFinished)
                {
                    // Whole seconds left, rounded down: 7450 ms left gives 7, and the last second
                    // before onFinish gives 0, so a correct pick then scores nothing.
                    DaGame.tempoRisparmiato = (int) (millisUntilFinished / 1000);
                    tempo.setText(String.valueOf(DaGame.tempoRisparmiato));
                }

                @Override public void onFinish()
                {
                    // Timeout is result type 2, which uses the wrong-answer layout with the given
                    // title and still shows the correct sport.
                    alertRisultato(2, getString(R.string.tempoScaduto), DaGame.sportCorretto.get("nome"));
                }
            }.start();

            //	Ora che ho tutto posso aggiungere il listener alle quattro maxi-risposte
            addListener();
        }
        else
        {
            //	Passo alla Splash Screen non avendo l'id utente e relativi dati
            FacebookSdk.sdkInitialize(this.getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }
    }

    //	Aggiungo il listener all'evento 'onclick' delle quattro risposte e degli aiuti
    private void addListener()
    {
        // The box's text is compared with the correct sport name because the shuffle gives it no
        // fixed position. A correct pick adds the current tempoRisparmiato to the challenge points
        // before the dialog stops the timer.
        ris1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                if (DaGame.sportCorretto.get("nome").equals(ris1.getText()))
                {
                    DaGame.puntiSfida += DaGame.tempoRisparmiato;
                    alertRisultato(1,"", DaGame.sportCorretto.get("nome"));
                }
                else
                {
                    // With the double-chance help armed (tentativo 1), the first wrong pick only
                    // marks the box with the ko shape and sets tentativo to 2, so the timer keeps
                    // running and the next wrong pick ends the turn.
                    if (puoiCambiare && tentativo < 2)
                    {
                        tentativo = 2;
                        ris1.setBackgroundResource(R.drawable.shape_casella_ko);
                    }
                    else
                    {
                        alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
                    }
                }
            }
        });

        // Same logic as the first box, applied to the second.
        ris2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                if (DaGame.sportCorretto.get("nome").equals(ris2.getText()))
                {
                    DaGame.puntiSfida += DaGame.tempoRisparmiato;
                    alertRisultato(1,"", DaGame.sportCorretto.get("nome"));
                }
                else
                {
                    if (puoiCambiare && tentativo < 2)
                    {
                        tentativo = 2;
                        ris2.setBackgroundResource(R.drawable.shape_casella_ko);
                    }
                    else
                    {
                        alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
                    }
                }
            }
        });

        ris3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                if (DaGame.sportCorretto.get("nome").equals(ris3.getText()))
                {
                    DaGame.puntiSfida += DaGame.tempoRisparmiato;
                    alertRisultato(1,"", DaGame.sportCorretto.get("nome"));
                }
                else
                {
                    if (puoiCambiare && tentativo < 2)
                    {
                        tentativo = 2;
                        ris3.setBackgroundResource(R.drawable.shape_casella_ko);
                    }
                    else
                    {
                        alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
                    }
                }
            }
        });

        ris4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                if (DaGame.sportCorretto.get("nome").equals(ris4.getText()))
                {
                    DaGame.puntiSfida += DaGame.tempoRisparmiato;
                    alertRisultato(1, "", DaGame.sportCorretto.get("nome"));
                }
                else
                {
                    if (puoiCambiare && tentativo < 2)
                    {
                        tentativo = 2;
                        ris4.setBackgroundResource(R.drawable.shape_casella_ko);
                    }
                    else
                    {
                        alertRisultato(0, "", DaGame.sportCorretto.get("nome"));
                    }
                }
            }
        });

        // Skip help: for 5 coins it restarts the activity without advancing turnoSfida, so the
        // same turn is replayed with a new athlete and no points. The coin label is not refreshed
        // because the new instance reads DaGame.coins.
        cambia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                if (DaGame.coins >= 5)
                {
                    cambia.setBackgroundResource(R.drawable.shape_aiuto_attivato);
                    DaGame.coins = DaGame.coins - 5;
                    // Stopped here at once rather than left to onDestroy, so the old turn's timer
                    // cannot open a timeout dialog while the old screen is still closing.
                    counter.cancel();
                    startActivity(new Intent(SfidaActivity.this, SfidaActivity.class));
                    finish();
                }
                else
                {
                    Toast.makeText(SfidaActivity.this, getString(R.string.creditoInsufficiente), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Double-chance help: for 2 coins it arms one forgiven wrong pick for this turn; the coin
        // label is refreshed here because the screen stays.
        doppia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                if (DaGame.coins >= 2)
                {
                    doppia.setBackgroundResource(R.drawable.shape_aiuto_attivato);
                    DaGame.coins = DaGame.coins - 2;
                    coins.setText(String.valueOf(DaGame.coins));
                    puoiCambiare = true;
                    tentativo = 1;
                }
                else
                {
                    Toast.makeText(SfidaActivity.this, getString(R.string.creditoInsufficiente), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //	Alert che segnala la risposta cliccata ed il risultato
    public void alertRisultato(int tipo, String titoloGenerico, String rispostaCorretta)
    {
        // Cancelling first keeps onFinish from opening a second dialog over this one and freezes
        // tempoRisparmiato at the value just scored.
        counter.cancel();

        final Dialog dialog;
        dialog = new Dialog(SfidaActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Type 1 (correct) uses the success layout; type 0 (wrong) and type 2 (timeout or failed
        // save, titled by titoloGenerico) share the failure layout.
        if (tipo == 1)
            dialog.setContentView(R.layout.alert_risultatook);
        else
            dialog.setContentView(R.layout.alert_risultatoko);

        TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
        TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
        TextView risposta = (TextView) dialog.findViewById(R.id.risposta);

        risposta.setText(rispostaCorretta);

        if (tipo == 1)
        {
            titolo.setText(getString(R.string.rispostaEsatta));
            // Only a correct pick shows its points, for example "+ 7".
            messaggio.setText("+".concat(" ").concat(String.valueOf(DaGame.tempoRisparmiato)));
        }
        else if (tipo == 0)
        {
            titolo.setText(getString(R.string.rispostaErrata));
        }
        else
        {
            titolo.setText(titoloGenerico);
        }

        // Not cancelable, so back presses and outside taps do not dismiss it and the OK button is
        // the only way on.
        dialog.setCancelable(false);

        Button bottone= (Button) dialog.findViewById(R.id.dialogButtonOK);
        bottone.setText(getString(R.string.alertBtnOk));

        bottone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dialog.dismiss();

                // Turn 10 is the last: its OK saves the challenge instead of starting turn 11, and
                // the points of this turn are already in puntiSfida.
                if (DaGame.turnoSfida >= 10)
                {
                    //	Concludo la sfida e sommo i risultati
                    new SalvaSfida().execute();
                }
                else
                {
                    // Incremented before the new instance starts, because its onCreate reads the
                    // turn number.
                    DaGame.turnoSfida++;
                    startActivity(new Intent(SfidaActivity.this, SfidaActivity.class));
                    finish();
                }
            }
        });

        dialog.show();
        Utility.setFullScreen(dialog, this, 90, 60);
    }
    //	Disegno una casella a caso e restituisco il valore, cioe' l'atleta
    public static HashMap<String, String> randomItem(ArrayList<HashMap<String, String>> lista) {

        Random r = new Random();
        // nextInt throws IllegalArgumentException for a size of 0, so the list must hold at least
        // one athlete.
        int estratta = r.nextInt(lista.size());
        return lista.get(estratta);
    }

    //	Associo ai quattro TextView le quattro risposte mischiate
    public void associaAlternativeRandom(TextView ris1, TextView ris2, TextView ris3, TextView ris4, String corretto, String altro1, String altro2, String altro3)
    {
        ArrayList<String> risposte = new ArrayList<> ();

        risposte.add(corretto);
        risposte.add(altro1);
        risposte.add(altro2);
        risposte.add(altro3);

        // Shuffling puts the correct name in any of the four boxes; the click handlers find it
        // again by its text.
        Collections.shuffle(risposte);

        ris1.setText(risposte.get(0));
        ris2.setText(risposte.get(1));
        ris3.setText(risposte.get(2));
        ris4.setText(risposte.get(3));
    }

    private void dismissProgressDialog()
    {
        // Does nothing when no save has started yet or the dialog is already gone.
        if ((pDialog != null) && pDialog.isShowing())
            pDialog.dismiss();
    }

    // A screen destroyed while its turn runs (a rotation) must not open the timeout dialog
    @Override
    protected void onDestroy()
    {
        // Null when onCreate took the splash-screen branch.
        if (counter != null)
            counter.cancel();
        super.onDestroy();
    }

    /**
     * With no call to super, the back key does nothing here, so a turn can only be left through an
     * answer, the timeout dialog or the skip help.
     */
    @Override
    public void onBackPressed()
    {
        //	Altrimenti non c'e' scampo...
    }

    /**
     *  Salvo il risultato della sfida
     * */
    class SalvaSfida extends AsyncTask<String, String, String>
    {
        /**
         * Set on the background thread when the upload throws, and read in onPostExecute, which
         * AsyncTask runs on the main thread after doInBackground returns.
         */
        private boolean problemi = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the dialog is visible during the
            // upload; cancelling it only hides it and does not stop the task.
            pDialog = new ProgressDialog(SfidaActivity.this);
            pDialog.setMessage(getString(R.string.salvataggioDati));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        protected String doInBackground(String... args)
        {
            SfidaController sc = new SfidaController();

            try
            {
                // Sends the challenge code, the user id, the final points, a false flag and the
                // coin balance narrowed to int.
                sc.salvaSfida(DaGame.codiceSfida, DaGame.id, DaGame.puntiSfida, false, (int)DaGame.coins);
            }
            catch (UnsupportedEncodingException | ClientProtocolException encodingException)
            {
                problemi = true;

                // A toast must be shown from the main thread, hence runOnUiThread from inside
                // doInBackground.
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(SfidaActivity.this, Html.fromHtml(getString(R.string.connessioneErrore)), Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (SocketTimeoutException | ConnectTimeoutException socketTimeoutException)
            {
                // A timeout gets its own slow-connection message; both catch blocks set problemi,
                // so either failure leads to the retry dialog.
                problemi = true;

                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(SfidaActivity.this, Html.fromHtml(getString(R.string.connessioneLenta)), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return "OK";
        }

        // dopo completion
        protected void onPostExecute(String file_url)
        {
            // Dismissed before either branch so the progress dialog neither stays over the retry
            // dialog nor outlives the finished activity.
            dismissProgressDialog();

            // On failure the result dialog comes back, and its OK tries the save again without
            // adding the turn's points twice; only a successful save moves on to the summary.
            if (problemi)
            {
                Toast.makeText(SfidaActivity.this, getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
                alertRisultato(2, getString(R.string.connessioneErrore), DaGame.sportCorretto.get("nome"));
            }
            else
            {
                startActivity(new Intent(SfidaActivity.this, SfidaRiepilogoActivity.class));
                finish();
            }
        }
    }
}

/*
 * Plays the single-player game on the Robolectric main looper, advancing its clock with aspetta so
 * the ten-second countdown can run out. It checks points, lives, aids, level changes, saving to
 * device and server, and the way back to the home through the ads screen. Most tests start
 * PartitaActivity directly after fetching the sport and athlete lists it plays with.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.taldetix.activities.AdsActivity;
import com.taldetix.activities.GameoverActivity;
import com.taldetix.activities.MainActivity;
import com.taldetix.activities.PartitaActivity;
import com.taldetix.controllers.HomeController;
import com.taldetix.controllers.LoginController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The single-player game (issue 9). */
public class PartitaTest extends ProvaBase {

	/** Lets the clock run: the question's ten seconds count down. */
	private static void aspetta(long millisecondi) {
		// idleFor moves the looper clock forward and runs every task due within that time, timers
		// included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecondi));
		Avvio.attendi();
	}


	/** Answers after 1.5 s, when 9 seconds are left, and closes the result's dialog. */
	private static Activity rispondi(Activity partita, boolean giusta) {
		aspetta(1500);
		clic(risposta(partita, giusta));
		clic(dialogo().findViewById(R.id.dialogButtonOK));
		// Returns the activity started after the dialog, such as the next question or the
		// game-over screen.
		return Avvio.prossima();
	}

	/** A new player with the lists a game needs. */
	private void giocatoreConLeListe() throws Exception {
		nuovoGiocatore();
		DaGame.listaSport = new SportController().getAlternativeSport(0L, "it");
		DaGame.listaAtleti = new SportController().getListaAtleti(DaGame.difficoltaSospesa, "it");
	}

	private PartitaActivity partita() throws Exception {
		giocatoreConLeListe();
		return avvia(PartitaActivity.class);
	}

	@Test
	public void dallaHomeSiGiocaFinoAlGameoverCheRegistraIlPunteggio() throws Exception {
		String nome = nuovoGiocatore();
		View home = HomeTest.home(principale(nome));
		clic(home.findViewById(R.id.btnGioca));
		assertTrue(Avvio.prossima() instanceof AdsActivity);
		Activity partita = Avvio.prossima();

		partita = rispondi(partita, true);
		// A right answer with 9 seconds left is worth 9 points; a level needs 30, hence "9/30".
		assertEquals("9", testo(partita, R.id.puntiTotali));
		assertEquals("9/30", testo(partita, R.id.puntiLivello));

		// One life left, so the wrong answer below ends the game.
		DaGame.vite = 1;
		Activity gameover = rispondi(partita, false);
		assertTrue(gameover instanceof GameoverActivity);
		clic(gameover.findViewById(R.id.dialogButtonOK));
		assertTrue(Avvio.prossima() instanceof AdsActivity);
		assertTrue(Avvio.prossima() instanceof MainActivity);
		// The score 9 becomes the max on device and server, and 4 of the five games remain after
		// the one played.
		assertEquals(9, DaGame.max);
		assertEquals(9, new HomeController().getSituazioneUtente().getMax());
		assertEquals(4, new HomeController().getSituazioneUtente().getSfideTodo());
	}

	@Test
	public void unaRispostaSbagliataEIlTempoScadutoCostanoUnaVita() throws Exception {
		Activity partita = partita();
		partita = rispondi(partita, false);
		assertEquals("4", testo(partita, R.id.vite));

		// 11000 ms is past the ten seconds, so the time runs out and costs a second life: 5, then
		// 4, then 3.
		aspetta(11000);
		assertEquals("3", testo(partita, R.id.vite));
		clic(dialogo().findViewById(R.id.dialogButtonOK));
		assertEquals("3", testo(Avvio.prossima(), R.id.vite));
	}

	@Test
	public void unaRotazioneNonFaPerdereUnaVitaInPiuAlloScadereDelTempo() throws Exception {
		giocatoreConLeListe();
		// setup then recreate acts as a rotation. Only one life may be lost when time runs out, so
		// the old activity's timer must not fire as well.
		Robolectric.buildActivity(PartitaActivity.class).setup().recreate();
		aspetta(11500);
		assertEquals(4, DaGame.vite);
	}

	@Test
	public void senzaServerNeIlLivelloNeLaFineDellaPartitaSonoDatiPerSalvati() throws Exception {
		Activity partita = partita();
		// 25 points plus 9 pass the 30 of a level. The url is switched while the pass dialog is
		// open, so saving the level fails. The game's end is not stored either, leaving DaGame.max
		// at 0.
		DaGame.puntiLivello = 25;
		aspetta(1500);
		clic(risposta(partita, true));
		Dialog superato = dialogo();
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		clic(superato.findViewById(R.id.dialogButtonOK));
		Dialog errore = dialogo();
		assertEquals(stringa(R.string.connessioneErrore), testo(errore.getWindow().getDecorView(), R.id.titolo));
		clic(errore.findViewById(R.id.dialogButtonOK));

		DaGame.vite = 1;
		Activity gameover = rispondi(Avvio.prossima(), false);
		clic(gameover.findViewById(R.id.dialogButtonOK));
		assertEquals(0, DaGame.max);
		assertTrue(Avvio.prossima() instanceof AdsActivity);
	}

	@Test
	public void gliAiutiCostanoMonete() throws Exception {
		Activity partita = partita();
		// The skip costs 5 of the starting 10 coins and the second try 2 more, leaving 3.
		clic(partita.findViewById(R.id.laySalta));
		assertEquals(5, DaGame.coins);
		partita = Avvio.prossima();
		assertTrue(partita instanceof PartitaActivity);

		// The second try: a first wrong answer costs no life, a second one does
		clic(partita.findViewById(R.id.layDoppia));
		assertEquals("3", testo(partita, R.id.coins));
		clic(risposta(partita, false));
		assertEquals("5", testo(partita, R.id.vite));
		clic(risposta(partita, false));
		assertEquals("4", testo(partita, R.id.vite));
		clic(dialogo().findViewById(R.id.dialogButtonOK));

		partita = Avvio.prossima();
		// One coin is less than either aid costs: both show the toast and nothing is taken.
		DaGame.coins = 1;
		clic(partita.findViewById(R.id.laySalta));
		assertEquals(stringa(R.string.creditoInsufficiente), toast());
		clic(partita.findViewById(R.id.layDoppia));
		assertEquals(stringa(R.string.creditoInsufficiente), toast());
		assertEquals(1, DaGame.coins);
	}

	@Test
	public void trentaPuntiSuperanoIlLivelloCheVieneSalvatoSulDispositivoESulServer() throws Exception {
		Activity partita = partita();
		DaGame.puntiLivello = 25;
		aspetta(1500);
		clic(risposta(partita, true));
		Dialog superato = dialogo();
		assertEquals(stringa(R.string.alertLivelloSuperato), testo(superato.getWindow().getDecorView(), R.id.titolo));
		clic(superato.findViewById(R.id.dialogButtonOK));

		Dialog esciContinua = dialogo();
		assertEquals(stringa(R.string.datiSalvati), testo(esciContinua.getWindow().getDecorView(), R.id.label));
		// The in-memory level is reset to 1 so that reading 2 back proves the device copy was
		// written; the log-in reply shows the server's copy.
		DaGame.livelloSospeso = 1;
		DaGame.retrievePartitaStatus(partita);
		assertEquals(2, DaGame.livelloSospeso);
		assertEquals(2, new LoginController().effettuaLogin(DaGame.username, PASSWORD, "").getLivellosospeso());

		clic(esciContinua.findViewById(R.id.esci));
		assertTrue(Avvio.prossima() instanceof MainActivity);
	}

	@Test
	public void ogniCinqueLivelliSiSbloccaUnaDifficoltaESiGuadagnaUnaVita() throws Exception {
		Activity partita = partita();
		// At level 5 with 29 points any right answer passes. Passing level 5 unlocks difficulty 2
		// and adds a life, 5 to 6, and the next game's athletes are of level 2.
		DaGame.livelloSospeso = 5;
		DaGame.puntiLivello = 29;
		aspetta(1500);
		clic(risposta(partita, true));
		clic(dialogo().findViewById(R.id.dialogButtonOK));
		clic(dialogo().findViewById(R.id.continua));

		Dialog sblocco = dialogo();
		assertEquals(stringa(R.string.vitaGuadagnata), testo(sblocco.getWindow().getDecorView(), R.id.titolo));
		assertEquals(2, DaGame.difficoltaSospesa);
		assertEquals(6, DaGame.vite);
		clic(sblocco.findViewById(R.id.dialogButtonOK));
		assertTrue(Avvio.prossima() instanceof PartitaActivity);
		assertEquals("2", DaGame.listaAtleti.get(0).get(SportController.TAG_LIVELLO));
	}

	@Test
	public void unaPartitaSalvataRiprendeDalSuoLivello() throws Exception {
		String nome = nuovoGiocatore();
		MainActivity main = principale(nome);
		DaGame.livelloSospeso = 4;
		DaGame.scoreSospeso = 70;
		DaGame.storePartitaStatus(main);
		// Resetting memory to level 1 means the 4 and 70 the game shows were read back from
		// storage.
		DaGame.livelloSospeso = 1;

		clic(HomeTest.home(main).findViewById(R.id.btnGioca));
		Activity partita = Avvio.prossima();
		assertEquals("4", testo(partita, R.id.livello));
		assertEquals("70", testo(partita, R.id.puntiTotali));
	}
}

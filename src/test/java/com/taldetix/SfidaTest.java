/*
 * Plays the ten-turn challenge through the UI and through SfidaController, checking scores, the
 * opponent and the prize image on the summary. The UI path runs home tab, level picker,
 * AdsActivity, then ten turns, each given 1.5 s of main-looper time before an answer and closed
 * with the dialog's OK. Other tests set DaGame's challenge fields by hand and start an activity
 * directly, after sfidaCreata has loaded the lists the turns read. A second player on the same
 * level is shown the first player's saved score, which is how the prize tests reach a loss, a win
 * and a draw.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.taldetix.activities.AdsActivity;
import com.taldetix.activities.MainActivity;
import com.taldetix.activities.ScegliLivelloActivity;
import com.taldetix.activities.SfidaActivity;
import com.taldetix.activities.SfidaRiepilogoActivity;
import com.taldetix.controllers.SfidaController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The ten-turn challenge (issue 10). */
public class SfidaTest extends ProvaBase {

	@Before
	public void suoni() {
		// The device plays whatever sound it is given
		ShadowMediaPlayer.setMediaInfoProvider(sorgente -> new ShadowMediaPlayer.MediaInfo());
	}

	// The opponent as the first turn showed it
	private static String avversarioInGioco;

	/** From the home tab, the challenge at that level, played with every answer right or wrong. */
	private static Activity sfida(MainActivity main, int livello, boolean giuste) {
		clic(HomeTest.home(main).findViewById(R.id.btnSfida));
		ScegliLivelloActivity scegli = (ScegliLivelloActivity) Avvio.prossima();
		clic(scegli.findViewById(R.id.gioca));
		// Pressing play before choosing a level must only toast scegliLivello.
		assertEquals(stringa(R.string.scegliLivello), toast());

		// Level buttons are looked up by name, so livello 4 means the view id liv4.
		clic(scegli.findViewById(scegli.getResources().getIdentifier("liv" + livello, "id", scegli.getPackageName())));
		clic(scegli.findViewById(R.id.gioca));
		assertTrue(Avvio.prossima() instanceof AdsActivity);
		Activity turno = Avvio.prossima();
		// Kept as the opponent's name and points as the first turn shows them, for the second
		// player's check.
		avversarioInGioco = testo(turno, R.id.usernameAvversario) + " " + testo(turno, R.id.puntiAvversario);
		for (int i = 1; i <= 10; i++) {
			assertEquals(stringa(R.string.turno) + " " + i + "/10", testo(turno, R.id.turno));
			// Lets 1.5 s of scheduled main-thread work run before the answer is clicked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			clic(risposta(turno, giuste));
			clic(dialogo().findViewById(R.id.dialogButtonOK));
			// After the tenth turn this is the summary, not another turn.
			turno = Avvio.prossima();
		}
		return turno;
	}


	private static int premio(Activity riepilogo) {
		return shadowOf(((ImageView) riepilogo.findViewById(R.id.imgRiepPremioGiocatore)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ilSecondoGiocatoreRaccoglieLaSfidaDelPrimoEPerde() throws Exception {
		String primo = nuovoGiocatore();
		Activity riepilogo = sfida(principale(primo), 4, true);
		assertTrue(riepilogo instanceof SfidaRiepilogoActivity);
		assertEquals("90", testo(riepilogo, R.id.txtRiepPunteggioGiocatore));
		// Dashes mean nobody had played this level before the first player.
		assertEquals("---", testo(riepilogo, R.id.txtRiepUsernameAvversario));
		riepilogo.onBackPressed();
		assertTrue(Avvio.prossima() instanceof AdsActivity);
		assertTrue(Avvio.prossima() instanceof MainActivity);

		// Cleared before the second player is registered, so nothing of the first player's id
		// carries over.
		DaGame.id = 0;
		riepilogo = sfida(principale(nuovoGiocatore()), 4, false);
		assertEquals(stringa(R.string.lblAvversario) + " " + primo + " 90", avversarioInGioco);
		assertEquals(primo, testo(riepilogo, R.id.txtRiepUsernameAvversario));
		assertEquals("90", testo(riepilogo, R.id.txtRiepPunteggioAvversario));
		assertEquals("0", testo(riepilogo, R.id.txtRiepPunteggioGiocatore));
		// 0 against 90 gives the loss image.
		assertEquals(R.drawable.thumbs_down, premio(riepilogo));

		clic(riepilogo.findViewById(R.id.btnHome));
		assertTrue(Avvio.prossima() instanceof AdsActivity);
		assertTrue(Avvio.prossima() instanceof MainActivity);
	}

	/** A new player's challenge at that level, its lists loaded as ScegliLivelloActivity loads them. */
	private void sfidaCreata(long livello) throws Exception {
		nuovoGiocatore();
		DaGame.listaSport = new SportController().getAlternativeSport(0L, "it");
		DaGame.listaAtletiSfida = new SportController().getListaAtleti(livello, "it");
		DaGame.codiceSfida = new SfidaController().creaSfida(DaGame.id, livello).getId();
	}

	@Test
	public void seIlSalvataggioDellUltimoTurnoFallisceSiRiprovaSenzaContareDueVolteIPunti() throws Exception {
		sfidaCreata(5L);
		// Last turn with 81 points: the right answer brings 90, and after the failed save the
		// retry must still show 90 rather than counting the 9 twice.
		DaGame.turnoSfida = 10;
		DaGame.puntiSfida = 81;
		Activity turno = avvia(SfidaActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		clic(risposta(turno, true));
		String server = DaGame.urlServer;
		// Broken only after answering, so just the save behind OK fails and the dialog stays up.
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		clic(dialogo().findViewById(R.id.dialogButtonOK));
		assertEquals(stringa(R.string.connessioneErrore), toast());
		Dialog ancora = dialogo();
		assertTrue(ancora.isShowing());

		DaGame.urlServer = server;
		clic(ancora.findViewById(R.id.dialogButtonOK));
		assertEquals("90", testo(Avvio.prossima(), R.id.txtRiepPunteggioGiocatore));
	}

	@Test
	public void unaRotazioneNonRiapreIlTempoScadutoNeSvuotaIlRiepilogo() throws Exception {
		sfidaCreata(6L);
		// Recreates the first turn at once, then runs 11.5 s of main-looper time; exactly one
		// dialog must have shown, so the recreated activity does not open a second time-out
		// dialog.
		Robolectric.buildActivity(SfidaActivity.class).setup().recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11500));
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// The first player saves 30 on level 6, the second saves 20; the recreated summary must
		// keep 20 and show the loss image.
		DaGame.puntiSfida = 30;
		new SfidaController().salvaSfida(DaGame.codiceSfida, DaGame.id, DaGame.puntiSfida, false, 10);
		nuovoGiocatore();
		new SfidaController().creaSfida(DaGame.id, 6L);
		DaGame.puntiSfida = 20;
		new SfidaController().salvaSfida(DaGame.sfida.getId(), DaGame.id, DaGame.puntiSfida, false, 10);
		Activity riepilogo = Robolectric.buildActivity(SfidaRiepilogoActivity.class).setup().recreate().get();
		assertEquals("20", testo(riepilogo, R.id.txtRiepPunteggioGiocatore));
		assertEquals(R.drawable.thumbs_down, premio(riepilogo));
	}

	@Test
	public void unaRispostaCheNonEJsonDaUnaSfidaVuota() throws Exception {
		nuovoGiocatore();
		// Port 0 takes a free port; every request gets status 200 with length -1, which means no
		// body at all.
		HttpServer vuoto = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		vuoto.createContext("/", scambio -> {
			scambio.sendResponseHeaders(200, -1);
			scambio.close();
		});
		vuoto.start();
		try {
			DaGame.urlServer = "http://127.0.0.1:" + vuoto.getAddress().getPort() + "/spo/";
			// An empty answer is expected to yield an id of 0 from both calls rather than an
			// exception.
			assertEquals(0, new SfidaController().creaSfida(DaGame.id, 4L).getId());
			assertEquals(0, new SfidaController().salvaSfida(1L, DaGame.id, 90L, false, 10).getId());
		} finally {
			vuoto.stop(0);
		}
	}

	@Test
	public void vittoriaEPareggio() throws Exception {
		// Pairs of first and second score: 30 then 40 is a win for the second player, 30 and 30 a
		// draw; premi holds the image each pair must show.
		int[][] punteggi = {{30, 40}, {30, 30}};
		int[] premi = {R.drawable.bravo, R.drawable.thumbs_pareggio};
		for (int i = 0; i < premi.length; i++) {
			nuovoGiocatore();
			new SfidaController().creaSfida(DaGame.id, 9L);
			new SfidaController().salvaSfida(DaGame.sfida.getId(), DaGame.id, (long) punteggi[i][0], false, 10);
			nuovoGiocatore();
			new SfidaController().creaSfida(DaGame.id, 9L);
			DaGame.puntiSfida = punteggi[i][1];
			new SfidaController().salvaSfida(DaGame.sfida.getId(), DaGame.id, DaGame.puntiSfida, false, 10);
			// Started directly, the summary shows the prize for the latest player.
			assertEquals(premi[i], premio(avvia(SfidaRiepilogoActivity.class)));
		}
	}
}

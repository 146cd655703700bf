/*
 * Checks the home tab of the main screen against what the server holds for a new player, and that
 * each tab shows its title. It also covers the buy-lives offer, the free-games alert, the error
 * toasts and the profile, help, share and rate actions. PartitaTest also uses home to reach the
 * home view.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.taldetix.activities.FragmentMain;
import com.taldetix.activities.MainActivity;
import com.taldetix.activities.ProfiloActivity;
import com.taldetix.controllers.HomeController;
import com.taldetix.controllers.LoginController;
import com.taldetix.model.DaGame;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen and its home tab (issue 6). */
public class HomeTest extends ProvaBase {

	static View home(MainActivity main) {
		return scheda(main, 0, FragmentMain.class).getView();
	}

	@Test
	public void laHomeMostraINumeriDelServerEOgniSchedaIlSuoTitolo() throws Exception {
		String nome = nuovoGiocatore();
		// One start and a close with 42, 3 and 17 should show 4 games left, 17 coins, max 42 and
		// top level 3. Five starts in the next test leave 0, so a new player has five.
		new HomeController().startPartita(DaGame.id);
		new HomeController().closePartita(DaGame.id, 42, 3, 17);

		MainActivity main = principale(nome);
		assertEquals(stringa(R.string.dashboard), testo(main, R.id.titolo));
		View home = home(main);
		assertEquals(nome, testo(home, R.id.username));
		assertEquals("4", testo(home, R.id.lblSfide));
		assertEquals("17", testo(home, R.id.lblCoins));
		assertEquals("42", testo(home, R.id.lblMax));
		assertEquals("3", testo(home, R.id.lblLivellomax));

		TabLayout schede = main.findViewById(R.id.tablayout);
		int[] titoli = {R.string.dashboard, R.string.classificaGenerale, R.string.classificaSfide, R.string.negozio};
		// Tabs are selected from last to first, so every select, including the one back to tab 0,
		// changes the tab shown.
		for (int i = titoli.length - 1; i >= 0; i--) {
			schede.getTabAt(i).select();
			Avvio.attendi();
			assertEquals(stringa(titoli[i]), testo(main, R.id.titolo));
		}

		// The push token went to the server, which hands it back at the next log-in
		new LoginController().effettuaLogin(nome, PASSWORD, "");
		assertEquals(FirebaseInstanceId.getInstance().getToken(), DaGame.registrationId);
	}

	@Test
	public void senzaViteGiocareOffreDiComprarneMaIlPagamentoNonAvviene() throws Exception {
		String nome = nuovoGiocatore();
		for (int i = 0; i < 5; i++)
			new HomeController().startPartita(DaGame.id);

		View home = home(principale(nome));
		assertEquals("0", testo(home, R.id.lblSfide));
		clic(home.findViewById(R.id.btnGioca));
		Dialog dialog = dialogo();
		assertTrue(testo(dialog.getWindow().getDecorView(), R.id.messaggio).startsWith(stringa(R.string.homeLblViteFinite)));

		// Yes asks the store for compra_05_vite and closes the dialog; with no payment reported,
		// neither the server nor the label gains a game.
		clic(dialog.findViewById(R.id.dialogButtonSi));
		assertEquals("compra_05_vite", FragmentMain.PRODUCT_ID);
		assertFalse(dialog.isShowing());
		assertEquals(0, new HomeController().getSituazioneUtente().getSfideComprate());
		assertEquals("0", testo(home, R.id.lblSfide));
	}

	@Test
	public void senzaServerLaHomeEIlGiocoLoDicono() throws Exception {
		View home = home(principale(nuovoGiocatore()));
		// The home view is built before the url is switched. A new FragmentMain then fails its
		// load with a toast, and the old view's play button fails too, starting nothing.
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		ospita(new FragmentMain());
		assertEquals(stringa(R.string.connessioneErrore), toast());

		ShadowToast.reset();
		clic(home.findViewById(R.id.btnGioca));
		assertEquals(stringa(R.string.connessioneErrore), toast());
		assertNull(Avvio.prossima());
	}

	@Test
	public void finiteLePartiteGratuiteSenzaAcquistiAvvisa() throws Exception {
		View home = home(principale(nuovoGiocatore()));
		// More games played than the free threshold make the challenge button show the
		// over100Sfide alert, which its OK button closes.
		DaGame.giocate = DaGame.sogliaSfideGratis + 1;
		clic(home.findViewById(R.id.btnSfida));
		Dialog dialog = dialogo();
		assertEquals(stringa(R.string.over100Sfide), testo(dialog.getWindow().getDecorView(), R.id.messaggio));
		clic(dialog.findViewById(R.id.dialogButtonOK));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void profiloAiutoCondivisioneEVoto() throws Exception {
		View home = home(principale(nuovoGiocatore()));

		clic(home.findViewById(R.id.layImpostazioni));
		assertTrue(Avvio.prossima() instanceof ProfiloActivity);

		clic(home.findViewById(R.id.help));
		Dialog aiuto = dialogo();
		assertTrue(aiuto.isShowing());
		clic(aiuto.findViewById(R.id.dialogButtonOK));
		assertFalse(aiuto.isShowing());

		clic(home.findViewById(R.id.layShare));
		// Sharing goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND with the
		// invitation text; rating opens a view intent ending in id=com.taldetix, the app's
		// package.
		Intent condividi = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent invio = condividi.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, invio.getAction());
		assertTrue(invio.getStringExtra(Intent.EXTRA_TEXT).startsWith(stringa(R.string.invitoFb)));

		clic(home.findViewById(R.id.layLike));
		Intent voto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, voto.getAction());
		assertTrue(voto.getDataString().endsWith("id=com.taldetix"));
	}
}

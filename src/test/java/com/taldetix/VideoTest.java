/*
 * Checks the rewarded video: tapping the coin label on home sets DaGame.backAds to riepilogo and
 * opens VideoActivity, which credits one coin and goes back to MainActivity. The failure cases
 * point the server at a closed port or set DaGame.pubblicita to 1, and the balance must stay at
 * the starting 10.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.taldetix.activities.MainActivity;
import com.taldetix.activities.VideoActivity;
import com.taldetix.controllers.HomeController;
import com.taldetix.model.DaGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rewarded video (issue 12). */
public class VideoTest extends ProvaBase {

	@Test
	public void ilVideoGuadagnaUnaMonetaETornaAllaHome() throws Exception {
		MainActivity main = principale(nuovoGiocatore());
		clic(HomeTest.home(main).findViewById(R.id.lblCoins));
		assertEquals("riepilogo", DaGame.backAds);
		assertTrue(Avvio.prossima() instanceof VideoActivity);
		assertEquals(stringa(R.string.monetaGuadagnata), toast());
		// 10 coins from registration plus one.
		assertEquals(11, new HomeController().getSituazioneUtente().getCoins());

		main = (MainActivity) Avvio.prossima();
		assertEquals("11", testo(HomeTest.home(main), R.id.lblCoins));
	}

	@Test
	public void senzaServerLaMonetaNonEGuadagnata() throws Exception {
		nuovoGiocatore();
		DaGame.backAds = "riepilogo";
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		avvia(VideoActivity.class);
		assertEquals(stringa(R.string.erroreGuadagnoVita), toast());
		// The failed credit must leave the session balance at 10.
		assertEquals(10, DaGame.coins);
	}

	@Test
	public void senzaPubblicitaTornaSubitoSenzaGuadagnareNeCadere() throws Exception {
		nuovoGiocatore();
		DaGame.pubblicita = 1;
		DaGame.backAds = "riepilogo";
		// Paused and stopped right after setup, to check that leaving early neither crashes nor
		// credits a coin.
		Robolectric.buildActivity(VideoActivity.class).setup().pause().stop();
		Avvio.attendi();
		Intent avanti = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), avanti.getComponent().getClassName());
		assertEquals(10, new HomeController().getSituazioneUtente().getCoins());
	}
}

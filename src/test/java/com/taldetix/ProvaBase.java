package com.taldetix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.taldetix.activities.MainActivity;
import com.taldetix.activities.SplashScreenActivity;
import com.taldetix.controllers.LoginController;
import com.taldetix.controllers.RegisterController;
import com.taldetix.model.DaGame;
import com.taldetix.model.Sfida;
import com.taldetix.utils.DatiSessione;
import com.taldetix.utils.JSONParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the game-server stand-in, a Wi-Fi device, the app's static state as at a
 * fresh start, and ways to play a user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProvaBase {

	protected static final String PASSWORD = "segreto1";

	@Before
	public void prepara() {
		Avvio.avviaServer(Avvio.PORTA);
		Avvio.wifi();
		// DaGame's statics outlive a test in Robolectric: back to a fresh start
		DaGame.urlServer = DaGame.daServer + "/spo/";
		JSONParser.setConnectionTimeout(10000);
		JSONParser.setSocketTimeout(15000);
		DaGame.id = 0;
		DaGame.registrationId = "";
		DaGame.backAds = "";
		DaGame.vite = 5;
		DaGame.puntiLivello = 0;
		DaGame.turnoSfida = 1;
		DaGame.puntiSfida = 0;
		DaGame.livelloSfidaScelto = 0;
		DaGame.usernameAvversario = null;
		DaGame.puntiSfidaAvversario = 0;
		DaGame.sfida = new Sfida();
	}

	/** A new player, registered and logged in through the app's controllers; its username. */
	protected String nuovoGiocatore() throws Exception {
		String nome = "g" + System.nanoTime();
		assertEquals("000", new RegisterController().effettuaRegistrazione(nome, PASSWORD, nome + "@prova.it", "", "0", "it").getErrorCode());
		assertEquals("000", new LoginController().effettuaLogin(nome, PASSWORD, "").getErrorCode());
		return nome;
	}

	/** Starts the app with the session LoginActivity saves for that player: it opens MainActivity. */
	protected MainActivity principale(String nome) {
		RuntimeEnvironment.getApplication().getSharedPreferences(DatiSessione.PREFS_NAME, 0).edit()
				.putString(DatiSessione.KEY_USERNAME, nome).putString(DatiSessione.KEY_PASSWORD, PASSWORD).commit();
		avvia(SplashScreenActivity.class);
		return (MainActivity) Avvio.prossima();
	}

	/** Selects the tab at that position of MainActivity and gives its fragment. */
	protected static <T extends Fragment> T scheda(MainActivity main, int posizione, Class<T> classe) {
		((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(posizione).select();
		Avvio.attendi();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments())
			if (fragment.getClass() == classe)
				return classe.cast(fragment);
		throw new AssertionError("no tab " + classe.getSimpleName());
	}

	/** Shows the fragment alone in a plain activity. */
	protected static void ospita(Fragment fragment) {
		FragmentActivity ospite = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ospite.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		Avvio.attendi();
	}

	/** One of the four answers of the question shown: the right one, or a wrong one. */
	protected static TextView risposta(Activity domanda, boolean giusta) {
		for (int id : new int[] {R.id.ris1, R.id.ris2, R.id.ris3, R.id.ris4}) {
			TextView risposta = domanda.findViewById(id);
			if (risposta.getText().toString().equals(DaGame.sportCorretto.get("nome")) == giusta)
				return risposta;
		}
		throw new AssertionError("no such answer");
	}

	protected static <T extends Activity> T avvia(Class<T> classe) {
		T activity = Robolectric.buildActivity(classe).setup().get();
		Avvio.attendi();
		return activity;
	}

	protected static void clic(View view) {
		view.performClick();
		Avvio.attendi();
	}

	protected static String testo(View radice, int id) {
		return ((TextView) radice.findViewById(id)).getText().toString();
	}

	protected static String testo(Activity activity, int id) {
		return testo(activity.getWindow().getDecorView(), id);
	}

	protected static Dialog dialogo() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String stringa(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}

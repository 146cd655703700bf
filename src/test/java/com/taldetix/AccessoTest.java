/*
 * Drives start-up through the splash screen, the username and password log-in and the
 * login-library log-in, asserting which activity Avvio.prossima reports as started next. Some
 * tests repoint the static DaGame.urlServer at an unreachable loopback address to make requests
 * fail. Others clear DaGame.id so that the splash must decide from what was stored. The last test
 * calls Connectivity's speed checks directly, with no activity.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.taldetix.activities.LoginActivity;
import com.taldetix.activities.MainActivity;
import com.taldetix.activities.SplashScreenActivity;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Connectivity;
import com.taldetix.utils.DatiSessione;
import com.taldetix.utils.JSONParser;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The start and the log-in (issue 4). */
public class AccessoTest extends ProvaBase {

	private static LoginActivity accedi(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		clic(login.findViewById(R.id.btnLogin));
		return login;
	}

	@Test
	public void unNuovoUtenteAccedeELaVoltaDopoEntraDiretto() throws Exception {
		String nome = nuovoGiocatore();
		// Forgets the id nuovoGiocatore left in memory, so the splash cannot rely on it.
		DaGame.id = 0;

		avvia(SplashScreenActivity.class);
		LoginActivity login = (LoginActivity) Avvio.prossima();

		// A wrong password shows the loginErrato toast and starts nothing, so the same screen
		// takes the next try.
		accedi(login, nome, "sbagliata");
		assertEquals(stringa(R.string.loginErrato), toast());
		assertNull(Avvio.prossima());

		accedi(login, nome, PASSWORD);
		assertTrue(Avvio.prossima() instanceof MainActivity);
		assertEquals(nome, DaGame.username);

		// With the id cleared again, a new launch goes straight to the main screen as the same
		// user, which shows the good log-in was stored.
		DaGame.id = 0;
		avvia(SplashScreenActivity.class);
		assertTrue(Avvio.prossima() instanceof MainActivity);
		assertEquals(nome, DaGame.username);
	}

	@Test
	public void senzaReteMostraLAvviso() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all: the dialog appears and nothing is
		// started.
		shadowOf(cm).setActiveNetworkInfo(null);
		avvia(SplashScreenActivity.class);
		assertEquals(stringa(R.string.connessioneAssente), testo(dialogo().getWindow().getDecorView(), R.id.messaggio));
		assertNull(Avvio.prossima());
	}

	@Test
	public void unErroreDiReteAllAvvioLoDiceEDopoIlControlloDellaVersionePortaAlLogin() throws Exception {
		String nome = nuovoGiocatore();
		DaGame.id = 0;
		String server = DaGame.urlServer;
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		avvia(SplashScreenActivity.class);
		assertEquals(stringa(R.string.connessioneErrore), toast());
		assertNull(Avvio.prossima());

		// The version check is answered, then the server goes away: lists and log-in fail
		ShadowToast.reset();
		DaGame.urlServer = server;
		RuntimeEnvironment.getApplication().getSharedPreferences(DatiSessione.PREFS_NAME, 0).edit()
				.putString(DatiSessione.KEY_USERNAME, nome).putString(DatiSessione.KEY_PASSWORD, PASSWORD).commit();
		// The loop polls every 10 ms until the AsyncTask pool has completed one more task. That
		// way the version check has had the real server's answer before the url is switched.
		// Without the wait the version check itself would fail and simply repeat the first half.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long finiti = pool.getCompletedTaskCount();
		Robolectric.buildActivity(SplashScreenActivity.class).create();
		while (pool.getCompletedTaskCount() == finiti)
			Thread.sleep(10);
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		Avvio.attendi();
		assertEquals(stringa(R.string.connessioneErrore), toast());
		assertTrue(Avvio.prossima() instanceof LoginActivity);
	}

	@Test
	public void unaVersioneDiversaDaQuellaDelServerChiedeDiAggiornare() {
		// A second server, on the port after Avvio.PORTA, reports version "99", which the app's
		// own version does not match, so the splash asks for an update and goes no further.
		int porta = Avvio.PORTA + 1;
		Avvio.avviaServer(porta, "99");
		DaGame.urlServer = "http://127.0.0.1:" + porta + "/spo/";
		avvia(SplashScreenActivity.class);
		assertEquals(stringa(R.string.vaiPlayStore), testo(dialogo().getWindow().getDecorView(), R.id.messaggio));
		assertNull(Avvio.prossima());
	}

	@Test
	public void suUnaReteLentaRaddoppiaITempiEProsegue() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// EDGE on a mobile network is neither very slow nor fast, and for it the splash doubles
		// the JSONParser defaults: 10000 to 20000 ms for connecting and 15000 to 30000 ms for the
		// socket. It then goes on to the log-in screen.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
		avvia(SplashScreenActivity.class);
		assertEquals(20000, JSONParser.getConnectionTimeout());
		assertEquals(30000, JSONParser.getSocketTimeout());
		assertTrue(Avvio.prossima() instanceof LoginActivity);
	}

	@Test
	public void conFacebookAccedeELaVoltaDopoEntraConLoStessoId() {
		// System.nanoTime gives an id no earlier run has used, so the server meets a new player.
		String facebookId = String.valueOf(System.nanoTime());
		LoginActivity login = avvia(LoginActivity.class);
		clic(login.findViewById(R.id.btnFacebook));

		ShadowActivity shadow = shadowOf((Activity) login);
		// The button starts the login library's activity for a result; answering it with RESULT_OK
		// and EXTRA_USER_ID plays the part of a completed log-in.
		Intent richiesta = shadow.getNextStartedActivityForResult().intent;
		assertEquals(LoginManager.ACTION_LOGIN, richiesta.getAction());
		shadow.receiveResult(richiesta, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_USER_ID, facebookId));
		Avvio.attendi();
		assertTrue(Avvio.prossima() instanceof MainActivity);
		long id = DaGame.id;

		DaGame.id = 0;
		avvia(SplashScreenActivity.class);
		assertTrue(Avvio.prossima() instanceof MainActivity);
		assertEquals(id, DaGame.id);
		assertEquals(facebookId, DaGame.facebookId);
	}

	@Test
	public void laVelocitaDellaRete() {
		int mobile = ConnectivityManager.TYPE_MOBILE;
		// On a mobile network the subtype decides: GPRS is very slow, EDGE sits in between, LTE is
		// fast.
		assertTrue(Connectivity.isConnectionVerySlow(mobile, TelephonyManager.NETWORK_TYPE_GPRS));
		assertTrue(!Connectivity.isConnectionVerySlow(mobile, TelephonyManager.NETWORK_TYPE_EDGE)
				&& !Connectivity.isConnectionFast(mobile, TelephonyManager.NETWORK_TYPE_EDGE));
		assertTrue(Connectivity.isConnectionFast(mobile, TelephonyManager.NETWORK_TYPE_LTE));
		// Wi-Fi counts as fast with subtype 0 and is not very slow even when given the GPRS
		// subtype.
		assertTrue(Connectivity.isConnectionFast(ConnectivityManager.TYPE_WIFI, 0));
		assertTrue(!Connectivity.isConnectionVerySlow(ConnectivityManager.TYPE_WIFI, TelephonyManager.NETWORK_TYPE_GPRS));
	}
}

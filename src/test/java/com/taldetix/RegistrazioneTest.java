/*
 * Exercises RegisterActivity by filling its three fields and clicking the register button, then
 * reading the toast, the next activity and DaGame's session fields. Besides the successful path,
 * it checks that recreating the activity mid-request still ends in MainActivity, that back returns
 * to LoginActivity, and that empty fields and taken usernames or mails are refused. The last test
 * calls RegisterController.checkValori directly and pins one error code per kind of bad input.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.taldetix.activities.LoginActivity;
import com.taldetix.activities.MainActivity;
import com.taldetix.activities.RegisterActivity;
import com.taldetix.controllers.RegisterController;
import com.taldetix.model.DaGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A new player registers (issue 5). */
public class RegistrazioneTest extends ProvaBase {

	/**
	 * Only fills the fields: registra adds the click, while the rotation test clicks by hand so it
	 * can recreate before waiting.
	 */
	private static void compila(RegisterActivity registra, String username, String password, String mail) {
		((EditText) registra.findViewById(R.id.username)).setText(username);
		((EditText) registra.findViewById(R.id.password)).setText(password);
		((EditText) registra.findViewById(R.id.mail)).setText(mail);
	}

	private static void registra(RegisterActivity registra, String username, String password, String mail) {
		compila(registra, username, password, mail);
		clic(registra.findViewById(R.id.btnRegister));
	}

	@Test
	public void unNuovoGiocatoreSiRegistraEdEntra() {
		LoginActivity login = avvia(LoginActivity.class);
		clic(login.findViewById(R.id.btnRegistrati));
		RegisterActivity registra = (RegisterActivity) Avvio.prossima();

		// System.nanoTime() keeps username and mail distinct from every other test's player on the
		// same server.
		String nome = "r" + System.nanoTime();
		registra(registra, nome, PASSWORD, nome + "@prova.it");
		assertEquals(stringa(R.string.alertSuccesso), toast());
		assertTrue(Avvio.prossima() instanceof MainActivity);
		assertEquals(nome, DaGame.username);
		assertTrue(DaGame.id > 0);
	}

	@Test
	public void unaRotazioneDuranteLaRegistrazioneNonLaInterrompe() {
		ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
		String nome = "r" + System.nanoTime();
		compila(controller.get(), nome, PASSWORD, nome + "@prova.it");
		// Clicked without clic(), so nothing is awaited before the activity is recreated; the
		// Avvio.attendi() after recreate() then lets the pending registration finish.
		controller.get().findViewById(R.id.btnRegister).performClick();
		controller.recreate();
		Avvio.attendi();
		assertTrue(Avvio.prossima() instanceof MainActivity);
		assertEquals(nome, DaGame.username);
	}

	@Test
	public void indietroTornaAlLogin() {
		RegisterActivity registra = avvia(RegisterActivity.class);
		registra.onBackPressed();
		assertTrue(registra.isFinishing());
		assertTrue(Avvio.prossima() instanceof LoginActivity);
	}

	@Test
	public void unCampoVuotoLoDiceERiabilitaIlBottone() {
		RegisterActivity registra = avvia(RegisterActivity.class);
		// An empty username with a valid password and mail isolates the missing-field case.
		registra(registra, "", PASSWORD, "a@prova.it");
		assertEquals(stringa(R.string.campiMancanti), toast());
		// After a refusal the button must be clickable again so the user can retry.
		assertTrue(registra.findViewById(R.id.btnRegister).isClickable());
	}

	@Test
	public void usernameEMailGiaPresentiSonoRifiutati() throws Exception {
		String preso = nuovoGiocatore();
		RegisterActivity registra = avvia(RegisterActivity.class);
		// The taken username with a fresh mail, so only the username clash can be reported; the
		// next call swaps the two.
		registra(registra, preso, PASSWORD, "altro" + System.nanoTime() + "@prova.it");
		assertEquals(stringa(R.string.regUsernamePresente), toast());
		registra(registra, "n" + System.nanoTime(), PASSWORD, preso + "@prova.it");
		assertEquals(stringa(R.string.regMailPresente), toast());
	}

	@Test
	public void iControlliDelModulo() {
		RegisterController controller = new RegisterController();
		// The codes as pinned here: 001 for an empty password, 002 for a mail without @, 004 for
		// the five-letter password, 006 for a space in the username; underscores and dots pass
		// with 000.
		assertEquals("001", controller.checkValori("mario", "", "m@prova.it"));
		assertEquals("002", controller.checkValori("mario", PASSWORD, "mario.prova.it"));
		assertEquals("004", controller.checkValori("mario", "corta", "m@prova.it"));
		assertEquals("006", controller.checkValori("mario rossi", PASSWORD, "m@prova.it"));
		assertEquals("000", controller.checkValori("mario_rossi.90", PASSWORD, "m@prova.it"));
	}
}

/*
 * Drives the profile screen and the avatar picker of a freshly registered player through clicks,
 * then checks the result both on screen and through ProfiloController. Each test relies on
 * ProvaBase to reset DaGame and register the player, and takes the activity a click opened from
 * Avvio.prossima(). The tests cover the purchase path (picker, confirmation dialog, success toast,
 * stored avatar and coins), the refusal below five coins, and the error toast when the server URL
 * points at a closed port.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.taldetix.activities.MainActivity;
import com.taldetix.activities.ProfiloActivity;
import com.taldetix.activities.ScegliAvatarActivity;
import com.taldetix.controllers.ProfiloController;
import com.taldetix.model.DaGame;
import com.taldetix.model.InfoUtente;
import com.taldetix.utils.AsyncGoProfilo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The profile and the avatar (issue 11). */
public class ProfiloTest extends ProvaBase {

	/**
	 * Opens the profile from the home tab's settings row. Calling it again after a change builds a
	 * new ProfiloActivity, which is how the last assertion of the first test sees the stored
	 * avatar.
	 */
	private static ProfiloActivity profilo(MainActivity main) {
		clic(HomeTest.home(main).findViewById(R.id.layImpostazioni));
		return (ProfiloActivity) Avvio.prossima();
	}

	private static View avatar(ScegliAvatarActivity scegli, int i) {
		ListView lista = scegli.findViewById(R.id.lis);
		return lista.getAdapter().getView(i, null, lista);
	}

	@Test
	public void ilProfiloMostraIDatiEUnNuovoAvatarCostaCinqueMonete() throws Exception {
		String nome = nuovoGiocatore();
		MainActivity main = principale(nome);
		ProfiloActivity profilo = profilo(main);
		assertEquals(nome, testo(profilo, R.id.username));
		assertEquals(nome + "@prova.it", testo(profilo, R.id.mail));
		// A new player starts with 10 coins, shown after the monete label.
		assertEquals(stringa(R.string.monete) + " 10", testo(profilo, R.id.coins));
		assertEquals(R.drawable.avatar1, shadowOf(((ImageView) profilo.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());

		clic(profilo.findViewById(R.id.btnAvatar));
		ScegliAvatarActivity scegli = (ScegliAvatarActivity) Avvio.prossima();
		assertEquals(6, ((ListView) scegli.findViewById(R.id.lis)).getAdapter().getCount());
		// Position 2 is the third avatar, so the checks below expect avatar 3 and 10 − 5 = 5 coins
		// left.
		clic(avatar(scegli, 2));
		clic(dialogo().findViewById(R.id.dialogButtonSi));
		assertEquals(stringa(R.string.alertSuccesso), toast());

		InfoUtente info = new ProfiloController().getInfoUtente((int) DaGame.id);
		assertEquals(3, info.getAvatar());
		assertEquals(5, info.getCoins());
		assertEquals(R.drawable.avatar3, shadowOf(((ImageView) profilo(main).findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void conMenoDiCinqueMoneteNonSiCambiaAvatar() throws Exception {
		nuovoGiocatore();
		ScegliAvatarActivity scegli = avvia(ScegliAvatarActivity.class);
		// Lowered after the picker has started and one short of the five-coin price, so the click
		// must be refused and avatar 1 kept.
		DaGame.coins = 4;
		clic(avatar(scegli, 1));
		assertEquals(stringa(R.string.creditoInsufficiente), toast());
		assertEquals(1, new ProfiloController().getInfoUtente((int) DaGame.id).getAvatar());
	}

	@Test
	public void unProfiloIrraggiungibileLoDice() throws Exception {
		nuovoGiocatore();
		Activity activity = avvia(ScegliAvatarActivity.class);
		// Port 1 on loopback is expected to refuse the connection, so the profile load fails.
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		new AsyncGoProfilo(activity).execute();
		Avvio.attendi();
		assertEquals(stringa(R.string.connessioneErrore), toast());
		// A failed load must open no activity.
		assertNull(Avvio.prossima());

		// Nor is a new avatar
		ShadowToast.reset();
		// The toast was reset just before, so the check below sees only what this click raised.
		clic(avatar((ScegliAvatarActivity) activity, 2));
		clic(dialogo().findViewById(R.id.dialogButtonSi));
		assertEquals(stringa(R.string.connessioneErrore), toast());
	}
}

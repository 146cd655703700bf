/*
 * Checks the general and challenge ranking tabs of the main screen: order, positions, scores, the
 * highlight on the viewing player's row, paging on scroll and the error toast. Players are given
 * very high records on the server so that they fill the top rows.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taldetix.activities.FragmentClassifica;
import com.taldetix.activities.FragmentClassificaSfida;
import com.taldetix.activities.MainActivity;
import com.taldetix.controllers.HomeController;
import com.taldetix.controllers.SfidaController;
import com.taldetix.model.DaGame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The general and the challenge rankings (issue 7). */
public class ClassificaTest extends ProvaBase {

	private static ListView lista(MainActivity main, int posizione, Class<? extends FragmentClassifica> classe) {
		return scheda(main, posizione, classe).getView().findViewById(R.id.lis);
	}

	/**
	 * convertView is null, so each call builds a fresh row from the adapter's current data rather
	 * than reusing one on screen.
	 */
	private static View riga(ListView lista, int i) {
		return lista.getAdapter().getView(i, null, lista);
	}

	private String giocatoreConRecord(int record) throws Exception {
		String nome = nuovoGiocatore();
		new HomeController().closePartita(DaGame.id, record, 1, 10);
		return nome;
	}

	@Test
	public void leClassificheElencanoIGiocatoriInOrdineEdEvidenzianoIlProprio() throws Exception {
		// The record lies between 1000000000 and 1999999999, under Integer.MAX_VALUE, so it cannot
		// overflow. For example, 5000000123 seconds give 1000000123.
		int record = 1_000_000_000 + (int) (System.currentTimeMillis() / 1000 % 1_000_000_000);
		List<String> nomi = new ArrayList<>();
		// The three records are record, record-1 and record-2, so index i in nomi is rank i+1.
		for (int i = 0; i < 3; i++)
			nomi.add(giocatoreConRecord(record - i));

		// The third beats the second in a challenge
		long secondo = DaGame.id - 1;
		new SfidaController().creaSfida(DaGame.id, 7L);
		new SfidaController().salvaSfida(DaGame.sfida.getId(), DaGame.id, 50L, false, 10);
		DaGame.id = secondo;
		new SfidaController().creaSfida(secondo, 7L);
		new SfidaController().salvaSfida(DaGame.sfida.getId(), secondo, 20L, false, 10);

		MainActivity main = principale(nomi.get(1));
		ListView generale = lista(main, 1, FragmentClassifica.class);
		for (int i = 0; i < 3; i++) {
			assertEquals(String.valueOf(i + 1), testo(riga(generale, i), R.id.posizione));
			assertEquals(nomi.get(i), testo(riga(generale, i), R.id.username));
			assertEquals(String.valueOf(record - i), testo(riga(generale, i), R.id.max));
		}
		// Only the viewer's row, the second, has the opaque 0xff009688 background.
		assertEquals(0xff009688, ((ColorDrawable) riga(generale, 1).getBackground()).getColor());
		assertTrue(riga(generale, 0).getBackground() == null);

		ListView sfide = lista(main, 2, FragmentClassificaSfida.class);
		int vincitore = -1;
		// Footer rows are skipped; the loop remembers the row of the third player, whose single
		// win shows as 1.
		for (int i = 0; i < sfide.getAdapter().getCount() - sfide.getFooterViewsCount(); i++) {
			assertEquals(String.valueOf(i + 1), testo(riga(sfide, i), R.id.posizione));
			if (nomi.get(2).equals(testo(riga(sfide, i), R.id.username)))
				vincitore = i;
		}
		assertEquals("1", testo(riga(sfide, vincitore), R.id.max));
	}

	@Test
	public void scorrendoInFondoArrivaLaPaginaSeguente() throws Exception {
		// 22 players plus the viewer make at least 23, more than the first page of 20 rows.
		// Selecting row 19, the last of that page, makes the list fetch the next page, whose first
		// row is position 21.
		for (int i = 0; i < 22; i++)
			nuovoGiocatore();
		ListView generale = lista(principale(nuovoGiocatore()), 1, FragmentClassifica.class);
		ListAdapter righe = generale.getAdapter();
		assertEquals(20 + generale.getFooterViewsCount(), righe.getCount());

		generale.setSelection(19);
		Avvio.attendi();
		assertTrue(righe.getCount() > 21);
		assertEquals("21", testo(riga(generale, 20), R.id.posizione));
	}

	@Test
	public void unErroreDiConnessioneLoDice() {
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		ospita(new FragmentClassifica());
		assertEquals(stringa(R.string.connessioneErrore), toast());
	}
}

/*
 * Checks the shop tab: its eight product rows, a price label, and that pressing buy alone credits
 * nothing. It also checks that a purchase reported as paid credits coins or removes ads on both
 * the device and the server. pagato feeds such a purchase straight into the fragment's billing
 * listener.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.taldetix.activities.FragmentNegozio;
import com.taldetix.activities.MainActivity;
import com.taldetix.controllers.HomeController;
import com.taldetix.model.DaGame;

import java.util.Collections;

import org.junit.Test;

/** The shop and its purchases (issue 8). */
public class NegozioTest extends ProvaBase {

	private static FragmentNegozio negozio(MainActivity main) {
		return scheda(main, 3, FragmentNegozio.class);
	}

	private static View riga(FragmentNegozio negozio, int i) {
		ListView lista = negozio.getView().findViewById(R.id.lis);
		return lista.getAdapter().getView(i, null, lista);
	}

	/** What only a test may do: hand the app a purchase the store has been paid for. */
	private static void pagato(FragmentNegozio negozio, String codice) throws Exception {
		// The purchase JSON carries the product code, an order id, a token built from the code and
		// the PURCHASED state; "firma" is the signature string.
		Purchase acquisto = new Purchase("{\"productId\":\"" + codice + "\",\"orderId\":\"GPA.1\",\"purchaseToken\":\"t-" + codice
				+ "\",\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + "}", "firma");
		negozio.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
				Collections.singletonList(acquisto));
		Avvio.attendi();
	}

	@Test
	public void ilNegozioElencaIProdottiEUnAcquistoPagatoAccreditaLeMonete() throws Exception {
		FragmentNegozio negozio = negozio(principale(nuovoGiocatore()));
		int[] descrizioni = {R.string.negozio1, R.string.negozio2, R.string.negozio3, R.string.negozio4,
				R.string.negozio5, R.string.negozio6, R.string.negozio7, R.string.negozio8};
		for (int i = 0; i < descrizioni.length; i++)
			assertEquals(stringa(descrizioni[i]), testo(riga(negozio, i), R.id.lblDescrizione));
		// Row 5 is priced "0,99 €", with a decimal comma and the euro sign.
		assertEquals("0,99 \u20ac", testo(riga(negozio, 5), R.id.btnCompra));

		// The store stand-in answers unpaid: nothing is credited
		clic(riga(negozio, 5).findViewById(R.id.btnCompra));
		// Pressing buy only records the product; coins stay at 10 both locally and on the server.
		assertEquals("compra_10_monete", FragmentNegozio.PRODUCT_ID);
		assertEquals(10, DaGame.coins);
		assertEquals(10, new HomeController().getSituazioneUtente().getCoins());

		// A paid purchase of ten coins raises 10 to 20 in both places.
		pagato(negozio, "compra_10_monete");
		assertEquals(stringa(R.string.negozioAcquistoOk), toast());
		assertEquals(20, DaGame.coins);
		assertEquals(20, new HomeController().getSituazioneUtente().getCoins());
	}

	@Test
	public void laPubblicitaTolta() throws Exception {
		FragmentNegozio negozio = negozio(principale(nuovoGiocatore()));
		clic(riga(negozio, 0).findViewById(R.id.btnCompra));
		pagato(negozio, "remove_ads");
		// Removing ads sets pubblicita to 1, and the row's button then reads comprato.
		assertEquals(1, DaGame.pubblicita);
		assertEquals(1, new HomeController().getSituazioneUtente().getPubblicita());
		assertEquals(stringa(R.string.comprato), testo(riga(negozio, 0), R.id.btnCompra));
	}

	@Test
	public void unNegozioIrraggiungibileLoDice() {
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		ospita(new FragmentNegozio());
		assertEquals(stringa(R.string.connessioneErrore), toast());
	}
}

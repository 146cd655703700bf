/*
 * Calls the app's controllers directly against the server ProvaBase starts, and against addresses
 * that fail, to pin what reaches the caller. A working call returns parsed lists of maps; a
 * refused port and an HTTP error both surface as ClientProtocolException, and a listener that
 * never answers surfaces as SocketTimeoutException once the shortened socket timeout runs out.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldetix.controllers.NegozioController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;
import com.taldetix.utils.JSONParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.junit.Test;

/** The controllers reach the game server through JSONParser, and its failures reach them. */
public class ServerTest extends ProvaBase {

	@Test
	public void unControllerFaIlGiroDelServerInLoopback() throws Exception {
		// Guards that the tests talk to the loopback server and not a remote one.
		assertTrue(DaGame.urlServer.startsWith("http://127.0.0.1:"));
		ArrayList<HashMap<String, String>> atleti = new SportController().getListaAtleti(3L, "it");
		assertFalse(atleti.isEmpty());
		// Every athlete returned must carry the requested level 3.
		for (HashMap<String, String> atleta : atleti)
			assertEquals("3", atleta.get(SportController.TAG_LIVELLO));
	}

	@Test
	public void gliSportDiUnaLinguaIgnotaArrivanoInInglese() throws Exception {
		ArrayList<HashMap<String, String>> sport = new SportController().getAlternativeSport(0L, "de");
		// For an unknown language such as de, the first sport comes back with its English name and
		// lingua en.
		assertEquals("Football", sport.get(0).get(SportController.TAG_NOME));
		assertEquals("en", sport.get(0).get(SportController.TAG_LINGUA));
	}

	@Test(expected = ClientProtocolException.class)
	public void unServerIrraggiungibileEUnErroreDiConnessione() throws Exception {
		DaGame.urlServer = "http://127.0.0.1:1/spo/";
		new SportController().getListaAtleti(1L, "it");
	}

	@Test(expected = ClientProtocolException.class)
	public void unErroreHttpEUnErroreDiConnessione() throws Exception {
		// An id no shop is expected to have; the error status it gets must reach the caller as
		// ClientProtocolException.
		new NegozioController().getNegozio(987654321L);
	}

	@Test(expected = SocketTimeoutException.class)
	public void unServerCheNonRispondeScadeIlTempo() throws Exception {
		// The socket accepts connections through its backlog of 5 but never reads or replies, so
		// the request waits out the 300 ms socket timeout; try-with-resources closes it
		// afterwards.
		try (ServerSocket muto = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			DaGame.urlServer = "http://127.0.0.1:" + muto.getLocalPort() + "/spo/";
			JSONParser.setSocketTimeout(300);
			new SportController().getListaAtleti(1L, "it");
		}
	}
}

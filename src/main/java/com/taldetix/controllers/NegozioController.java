/*
 * Wraps the shop's server calls for one player: a product list parsed into string maps, and POSTs
 * for purchases, coins and ads. Each of those POSTs returns the boolean that
 * JSONParser.makeHttpRequestForBooolean reads from the reply. Every URL is built by url from
 * DaGame.urlServer, the user id and a service path, so the player is named in the path rather than
 * in the body.
 */
package com.taldetix.controllers;

import com.taldetix.model.DaGame;
import com.taldetix.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop: its products, and what a purchase or a reward changes for the player on the server.
 */
public class NegozioController {

	private JSONParser jsonParser = new JSONParser();

	public static String TAG_ORDINAMENTO = "ordinamento";
	public static String TAG_CODICE = "codice";
	// Name of the product's drawable
	public static String TAG_SFONDO = "sfondo";
	public static String TAG_PREZZO = "prezzo";

	public ArrayList<HashMap<String, String>> getNegozio(long userId) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> negozio = new ArrayList<HashMap<String, String>>();
		// The product list is asked for with an empty body. A reply that is not a JSON array gives
		// an empty list.
		JSONArray json = jsonParser.makeHttpRequestForArray(url(userId, "/negozio.do"), "POST", new ArrayList<NameValuePair>());
		if (json != null)
			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject c = json.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// All four keys are required, so a row lacking any of them is dropped. Values
					// stay strings, price included, and rows keep the reply's order, not one
					// sorted by ordinamento.
					map.put(TAG_ORDINAMENTO, c.getString(TAG_ORDINAMENTO));
					map.put(TAG_CODICE, c.getString(TAG_CODICE));
					map.put(TAG_SFONDO, c.getString(TAG_SFONDO));
					map.put(TAG_PREZZO, c.getString(TAG_PREZZO));
					negozio.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		return negozio;
	}

	/**
	 * Records a purchase. tipo says what it buys: 1 no ads, 2 infinite lives, 3 lives, 4 coins
	 * (valore of them); other types are only recorded.
	 */
	public boolean insertTransazione(long userId, double importo, String token, int tipo, int valore) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// String.valueOf on the double sends 0.99 as "0.99" and 2 as "2.0".
		params.add(new BasicNameValuePair("importo", String.valueOf(importo)));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("tipo", String.valueOf(tipo)));
		params.add(new BasicNameValuePair("valore", String.valueOf(valore)));
		return jsonParser.makeHttpRequestForBooolean(url(userId, "/insert_transazione.do"), "POST", params);
	}

	/**
	 * Adds coins to the player's.
	 */
	public boolean aggiornaCoins(long userId, int coins) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("coins", String.valueOf(coins)));
		return jsonParser.makeHttpRequestForBooolean(url(userId, "/aggiorna_coins.do"), "POST", params);
	}

	/**
	 * valore 1: the player has removed the ads.
	 */
	public boolean aggiornaPubblicita(long userId, int valore) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pubblicita", String.valueOf(valore)));
		return jsonParser.makeHttpRequestForBooolean(url(userId, "/aggiorna_pubblicita.do"), "POST", params);
	}

	private String url(long userId, String servizio) {
		// urlServer must end with a slash and servizio start with one: user 42 and "/negozio.do"
		// give urlServer + "users/42/negozio.do".
		return DaGame.urlServer.concat("users/").concat(String.valueOf(userId)).concat(servizio);
	}
}

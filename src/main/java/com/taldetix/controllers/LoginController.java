/*
 * Sends the log-in and parameter requests to DaGame.urlServer as POSTs through one JSONParser and
 * turns their JSON replies into app objects. Both log-in paths share leggiLogin. It reads the
 * error code, reads the player's fields only on "000" and then hands the result to
 * DaGame.initializeUserInfo. Callers get null for a reply that is not a JSON object; otherwise
 * they get a LoginResultGame whose code tells success.
 */
package com.taldetix.controllers;

import com.taldetix.model.DaGame;
import com.taldetix.model.LoginResultGame;
import com.taldetix.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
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
 * Logs the player in and reads the server's parameters. A log-in answered with "000" fills DaGame
 * with the player's data.
 */
public class LoginController {

	private JSONParser jsonParser = new JSONParser();

	/**
	 * Key names shared by the server's reply and the maps returned to callers.
	 */
	public static String TAG_NOME = "nome";
	public static String TAG_VALORE = "valore";

	/**
	 * The server's parameters, each a map of nome and valore. The first is the version code of the
	 * app the server expects.
	 */
	public ArrayList<HashMap<String, String>> getListaParametri() throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> parametri = new ArrayList<HashMap<String, String>>();
		String url = DaGame.urlServer.concat("users/get_lista_parametri.do");
		JSONArray json = jsonParser.makeHttpRequestForArray(url, "POST", new ArrayList<NameValuePair>());
		// A reply that is not a JSON array gives an empty list, not an exception.
		if (json != null)
			for (int i = 0; i < json.length(); i++) {
				try {
					JSONObject c = json.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_NOME, c.getString(TAG_NOME));
					map.put(TAG_VALORE, c.getString(TAG_VALORE));
					parametri.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		return parametri;
	}

	public LoginResultGame effettuaLogin(String username, String password, String registrationId) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("registration_id", registrationId));
		return leggiLogin(jsonParser.makeHttpRequest(DaGame.urlServer.concat("users/login.do"), "POST", params));
	}

	/**
	 * The server signs up a player for a Facebook id it does not know yet.
	 */
	public LoginResultGame effettuaLoginByFbId(String facebookId) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("facebookId", facebookId));
		// The Facebook path sends no password, only the Facebook id and DaGame's registration id.
		params.add(new BasicNameValuePair("registration_id", DaGame.registrationId));
		return leggiLogin(jsonParser.makeHttpRequest(DaGame.urlServer.concat("users/login_facebook.do"), "POST", params));
	}

	/**
	 * null when the server's reply is not a JSON object.
	 */
	private LoginResultGame leggiLogin(JSONObject json) {
		if (json == null)
			return null;
		LoginResultGame result = new LoginResultGame();
		try {
			// errorCode is required: without it the JSONException below leaves a result with no
			// code, which LoginActivity treats as a failed log-in.
			result.setErrorCode(json.getString("errorCode"));
			result.setErrorMessage(json.optString("errorMessage"));
			if ("000".equals(result.getErrorCode())) {
				// Only id and username are required on "000". The others default to 0 or an empty
				// string, except livellosospeso and difficoltasospesa, which default to 1.
				result.setId(json.getLong("id"));
				result.setUsername(json.getString("username"));
				result.setEmail(json.optString("email"));
				result.setFacebookId(json.optString("facebookId"));
				result.setConnesso(json.optInt("connesso"));
				result.setAvatar(json.optLong("avatar"));
				result.setCoins(json.optLong("coins"));
				result.setSfideComprate(json.optLong("sfideComprate"));
				result.setSfideTodo(json.optLong("sfidetodo"));
				result.setMax(json.optLong("max"));
				result.setLivellomax(json.optLong("livellomax"));
				result.setPubblicita(json.optInt("pubblicita"));
				result.setSospeso(json.optInt("sospeso"));
				result.setLivellosospeso(json.optInt("livellosospeso", 1));
				result.setScoresospeso(json.optInt("scoresospeso"));
				result.setDifficoltasospesa(json.optInt("difficoltasospesa", 1));
				result.setRegistrationId(json.optString("registrationId"));
				result.setLocale(json.optString("locale"));
				// isNull is true both for a missing key and for a JSON null, so either leaves the
				// date unset; a present value is taken as epoch milliseconds, as Date expects.
				if (!json.isNull("lastSfida"))
					result.setLastSfida(new Date(json.getLong("lastSfida")));
				if (!json.isNull("nextSfida"))
					result.setNextSfida(new Date(json.getLong("nextSfida")));
				// Reached only after every field above was read; a JSONException on id or username
				// skips it, while the returned result already carries errorCode "000".
				DaGame.initializeUserInfo(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}

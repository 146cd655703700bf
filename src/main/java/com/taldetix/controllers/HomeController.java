/*
 * Wraps the server calls around a play session: loading the user's state, starting, closing and
 * saving a game, and storing the push registration id. Each method builds a URL under
 * DaGame.urlServer for a user and POSTs form parameters through one shared JSONParser.
 * getSituazioneUtente copies whichever fields the reply contains into a SituazioneUtente and
 * pushes them into DaGame. updateRegistrationId caches the id in DaGame on success. The three game
 * calls catch every exception themselves and report it as false or -1, while the other two let
 * network exceptions reach the caller.
 */
package com.taldetix.controllers;

import com.taldetix.model.DaGame;
import com.taldetix.model.SituazioneUtente;
import com.taldetix.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeController {

	// JSON parser class
	private JSONParser jsonParser = new JSONParser();
	/**
	 * Last reply read by getSituazioneUtente, overwritten on each call.
	 */
	private JSONObject result;

    /**
     * The user comes from DaGame.id rather than a parameter, and the device language travels with
     * the request.
     */
    public SituazioneUtente getSituazioneUtente() throws UnsupportedEncodingException,
            ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("deviceLanguage", DaGame.deviceLanguage));
		String url = DaGame.urlServer.concat("/users/").concat(String.valueOf(DaGame.id)).concat("/get_situazione_utente.do");
        result = jsonParser.makeHttpRequest(url, "POST", params);
        SituazioneUtente situazione = new SituazioneUtente();
        try {
            // With a null reply, the returned object keeps its defaults and DaGame is not updated.
            if (result != null) {
                // Each field is copied only when present and not JSON null, so a missing field
                // leaves the SituazioneUtente default in place instead of failing.
                if (result.has("sfideComprate") && !result.isNull("sfideComprate"))
                    situazione.setSfideComprate(result.getLong("sfideComprate"));
                if (result.has("sfidetodo") && !result.isNull("sfidetodo"))
                    situazione.setSfideTodo(result.getLong("sfidetodo"));
                if (result.has("sogliasfidegratis") && !result.isNull("sogliasfidegratis"))
                    situazione.setSogliasfidegratis(result.getInt("sogliasfidegratis"));
                // Timestamps are read as milliseconds since the epoch, as Date.setTime expects, so
                // a value of 0 gives the epoch start itself.
                if (result.has("lastSfida") && !result.isNull("lastSfida")) {
                    Date lastSfida = new Date();
                    lastSfida.setTime(result.getLong("lastSfida"));
                    situazione.setLastSfida(lastSfida);
                }
                if (result.has("nextSfida") && !result.isNull("nextSfida")) {
                    Date nextSfida = new Date();
                    nextSfida.setTime(result.getLong("nextSfida"));
                    situazione.setNextSfida(nextSfida);
                }
                if (result.has("facebookId") && !result.isNull("facebookId"))
                    situazione.setFacebookId(result.getString("facebookId"));
                if (result.has("coins") && !result.isNull("coins"))
                    situazione.setCoins(result.getInt("coins"));
                if (result.has("pubblicita") && !result.isNull("pubblicita"))
                    situazione.setPubblicita(result.getInt("pubblicita"));
                if (result.has("viteinfinite") && !result.isNull("viteinfinite"))
                    situazione.setViteinfinite(result.getInt("viteinfinite"));
                if (result.has("max") && !result.isNull("max"))
                    situazione.setMax(result.getInt("max"));
                if (result.has("livellomax") && !result.isNull("livellomax"))
                    situazione.setLivellomax(result.getInt("livellomax"));
                if (result.has("giocate") && !result.isNull("giocate"))
                    situazione.setGiocate(result.getInt("giocate"));
                // Reached only when every present field parsed; a JSONException from a mistyped
                // field skips this update but still returns the partly filled object.
                DaGame.updateSituazioneUtente(situazione);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return situazione;
	}
	
	/**
	 * The request's own result is not inspected: true means only that no exception occurred, and
	 * any exception, timeouts included, becomes false.
	 */
	public Boolean startPartita(Long userId) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		
		String url = DaGame.urlServer.concat("/users/").concat(userId.toString()).concat("/start_partita.do");
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			jsonParser.makeHttpRequestForBooolean(url, "POST", params);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the long read from the reply, or -1 when any exception is caught, so a reply of -1
	 * and a failure look the same to the caller.
	 */
	public long closePartita(Long userId, int max, int livelloMax, long coins) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		
		
		String url = DaGame.urlServer.concat("/users/").concat(userId.toString()).concat("/close_partita.do");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("max", String.valueOf(max)));
		params.add(new BasicNameValuePair("livelloMax", String.valueOf(livelloMax)));
		params.add(new BasicNameValuePair("coins", String.valueOf(coins)));
		try {
			return jsonParser.makeHttpRequestForLong(url, "POST", params);
		} catch (Exception e) {
            e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Sends the suspended level, score, difficulty and coin count as decimal strings; as with
	 * startPartita, true means only that no exception was thrown.
	 */
	public Boolean salvaPartita(Long userId, int livelloSospeso, int scoreSospeso, long difficoltaSospesa, long coins) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		
		
		String url = DaGame.urlServer.concat("/users/").concat(userId.toString()).concat("/salva_partita.do");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("livelloSospeso", String.valueOf(livelloSospeso)));
		params.add(new BasicNameValuePair("scoreSospeso", String.valueOf(scoreSospeso)));
		params.add(new BasicNameValuePair("difficoltaSospesa", String.valueOf(difficoltaSospesa)));
		params.add(new BasicNameValuePair("coins", String.valueOf(coins)));
		try {
			jsonParser.makeHttpRequestForBooolean(url, "POST", params);
			return true;
		} catch (Exception e) {
            e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**
	 * Unlike the game calls, this method lets network exceptions propagate; a null reply returns
	 * false and leaves DaGame.registrationId unchanged.
	 */
	public boolean updateRegistrationId(String registrationId) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		
		
		boolean registrationOk = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("registration_id", registrationId));
		final String url = DaGame.urlServer.concat("users/").concat(String.valueOf(DaGame.id)).concat("/update_registration_id.do");
		if (jsonParser.makeHttpRequest(url, "POST", params) != null) {
			registrationOk = true;
			// Caching only after a non-null reply keeps DaGame.registrationId equal to the last id
			// the server answered for.
			DaGame.registrationId = registrationId;
		}
		return registrationOk;
		
	}
}

/*
 * Fetches one player's profile with an empty POST to a URL holding the user id and maps the JSON
 * reply onto an InfoUtente. Unlike the log-in calls, a missing or unreadable reply is thrown as
 * ClientProtocolException instead of returned as null.
 */
package com.taldetix.controllers;

import com.taldetix.model.DaGame;
import com.taldetix.model.InfoUtente;
import com.taldetix.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfiloController {

	private JSONParser jsonParser = new JSONParser();

	/**
	 * The player's profile; a reply that is not one is a connection error.
	 */
	public InfoUtente getInfoUtente(int userId) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		String url = DaGame.urlServer.concat("users/").concat(String.valueOf(userId)).concat("/get_info_utente.do");
		JSONObject json = jsonParser.makeHttpRequest(url, "POST", new ArrayList<NameValuePair>());
		if (json == null)
			throw new ClientProtocolException("no profile in the reply");
		InfoUtente info = new InfoUtente();
		try {
			// Only username is required; a JSONException here becomes the same exception as a null
			// reply, and the other fields default to 0 or an empty string.
			info.setUsername(json.getString("username"));
			info.setEmail(json.optString("email"));
			info.setAvatar(json.optLong("avatar"));
			info.setMax(json.optLong("max"));
			info.setLivelloMax(json.optLong("livelloMax"));
			info.setCoins(json.optLong("coins"));
		} catch (JSONException e) {
			throw new ClientProtocolException("no profile in the reply", e);
		}
		return info;
	}
}

/*
 * Sends a user's chosen avatar number to the server as a POST form parameter on
 * users/<userId>/aggiorna_avatar.do. Encoding, protocol and timeout exceptions from JSONParser
 * pass straight to the caller.
 */
package com.taldetix.controllers;

import com.taldetix.model.DaGame;
import com.taldetix.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;

public class AvatarController {

	// JSON parser class
	private JSONParser jsonParser = new JSONParser();

	public void aggiornaAvatar(long userId, long avatar) throws UnsupportedEncodingException,
    ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
        String url = DaGame.urlServer.concat("users/").concat(String.valueOf(userId)).concat("/aggiorna_avatar.do");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("avatar", String.valueOf(avatar)));
		// The reply is discarded, so success means only that no exception was thrown.
		jsonParser.makeHttpRequest(url, "POST", params);
	}
}

/*
 * Checks a registration form locally and sends it to the server, returning the server's error code
 * in a LoginResultGame. checkValori needs no network. effettuaRegistrazione sends its arguments
 * unchecked, so an invalid form reaches the server unless checkValori is called before it.
 */
package com.taldetix.controllers;

import android.util.Patterns;

import com.taldetix.model.DaGame;
import com.taldetix.model.LoginResultGame;
import com.taldetix.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterController {

	private JSONParser jsonParser = new JSONParser();

	private static final int LUNGHEZZA_MINIMA_PASSWORD = 6;

	/**
	 * Checks the form before it is sent: "000" ok, "001" a field is empty, "002" the e-mail is not
	 * one, "004" the password is too short, "006" the username holds characters other than
	 * letters, digits, '.', '_' and '-'.
	 */
	public String checkValori(String username, String password, String email) {
		// The checks run in order and the first failure wins: an empty username with an invalid
		// e-mail gives "001".
		if (username.isEmpty() || password.isEmpty() || email.isEmpty())
			return "001";
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			return "002";
		// With a minimum of 6, "abc12" gives "004" and "abc123" passes.
		if (password.length() < LUNGHEZZA_MINIMA_PASSWORD)
			return "004";
		// A space fails this pattern, so "mario rossi" gives "006".
		if (!username.matches("[A-Za-z0-9._-]+"))
			return "006";
		return "000";
	}

	/**
	 * The server answers "000" registered, "002" username taken, "005" e-mail taken. On "000" the
	 * username the server registered goes to DaGame.username.
	 */
	public LoginResultGame effettuaRegistrazione(String username, String password, String email, String facebookId,
			String connesso, String locale) throws UnsupportedEncodingException, ClientProtocolException,
			SocketTimeoutException, ConnectTimeoutException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("facebookId", facebookId));
		params.add(new BasicNameValuePair("connesso", connesso));
		params.add(new BasicNameValuePair("locale", locale));
		JSONObject json = jsonParser.makeHttpRequest(DaGame.urlServer.concat("users/registrazione.do"), "POST", params);
		// A reply that is not a JSON object is thrown here, where the log-in controller returns
		// null.
		if (json == null)
			throw new ClientProtocolException("no registration answer in the reply");

		LoginResultGame result = new LoginResultGame();
		try {
			result.setErrorCode(json.getString("errorCode"));
			// Only the username is taken from a successful reply; nothing else in DaGame changes
			// here.
			if ("000".equals(result.getErrorCode()))
				DaGame.username = json.getString("username");
		} catch (JSONException e) {
			// A reply without errorCode leaves the result's code unset, which matches none of the
			// server's codes.
			e.printStackTrace();
		}
		return result;
	}
}

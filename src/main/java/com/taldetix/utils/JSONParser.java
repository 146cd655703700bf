/*
 * Sends one form-encoded GET or POST per call and turns the reply body into a JSONObject, a
 * JSONArray, a boolean or a long. Each public method passes its arguments to leggiRisposta. That
 * method builds the request, applies the two static timeouts, runs it on a fresh plain-http client
 * and returns the body as text for the caller to parse. Because the timeouts are static, a setter
 * changes them for every instance from the next request on.
 */
package com.taldetix.utils;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends form-encoded requests to the game server and reads the reply as JSON, a boolean or a
 * long. A timeout surfaces as SocketTimeoutException or ConnectTimeoutException; an unreachable
 * server or an HTTP error as ClientProtocolException. A reply that is not the JSON asked for
 * gives null.
 */
public class JSONParser {

	// Timeouts in milliseconds, shared by every request
	private static int connectionTimeout = 10000;
	private static int socketTimeout = 15000;

	public static int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * No check is made on the value; leggiRisposta reads the field at each call, and httpclient
	 * takes 0 as no limit.
	 */
	public static void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	public static int getSocketTimeout() {
		return socketTimeout;
	}

	public static void setSocketTimeout(int timeout) {
		socketTimeout = timeout;
	}

	/**
	 * Exceptions from leggiRisposta pass through unchanged; only the JSONException from parsing is
	 * caught and logged.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		String risposta = leggiRisposta(url, method, params);
		try {
			return new JSONObject(risposta);
		} catch (JSONException e) {
			Log.e("JSONParser", "Error parsing data " + e.toString());
			return null;
		}
	}

	public JSONArray makeHttpRequestForArray(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		String risposta = leggiRisposta(url, method, params);
		try {
			return new JSONArray(risposta);
		} catch (JSONException e) {
			Log.e("JSONParser", "Error parsing data " + e.toString());
			return null;
		}
	}

	/**
	 * Only "true" in any letter case gives true, so after trimming "TRUE\n" is true while "1",
	 * "yes" or an empty body are false; no reply text raises an error here.
	 */
	public boolean makeHttpRequestForBooolean(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		return Boolean.parseBoolean(leggiRisposta(url, method, params).trim());
	}

	public long makeHttpRequestForLong(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		// After trimming, "42\n" gives 42; "4.2", an empty body or a value beyond long range make
		// Long.parseLong throw NumberFormatException, which is not caught here.
		return Long.parseLong(leggiRisposta(url, method, params).trim());
	}

	private String leggiRisposta(String url, String method, List<NameValuePair> params) throws UnsupportedEncodingException,
			ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		HttpUriRequest request;
		if ("POST".equals(method)) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		} else {
			// Anything but exactly "POST", case included, lands here; params [a=1, b=x y] give
			// url?a=1&b=x+y, and an empty list leaves a trailing "?".
			request = new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8"));
		}
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectionTimeout)
				.setSocketTimeout(socketTimeout)
				.build();
		// Plain http only: the game server speaks it, and Android's own org.apache.http.conn.ssl
		// classes do not fit those of httpclient 4.5
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		// The client and its connection manager are built for each call and closed together with
		// the response when the block ends, so the body has to be read inside it.
		try (CloseableHttpClient httpClient = HttpClients.custom()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config)
				.build();
			 CloseableHttpResponse response = httpClient.execute(request)) {
			int codice = response.getStatusLine().getStatusCode();
			// Any status from 300 up, such as 404 or 500, gives the caller an exception with the
			// code and url instead of a body.
			if (codice >= 300)
				throw new ClientProtocolException("HTTP " + codice + " from " + url);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (SocketTimeoutException | ConnectTimeoutException | ClientProtocolException e) {
			// The bad-status exception thrown above is caught here too and rethrown as is. This
			// clause must come before the IOException one, since all three types extend
			// IOException and would otherwise be wrapped.
			throw e;
		} catch (IOException e) {
			// Refused or broken connections: the callers treat them as a connection error
			throw new ClientProtocolException(e);
		}
	}
}

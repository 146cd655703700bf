/*
 * Fetches a page of the ranking from the server and turns each JSON entry into a string map keyed
 * by the TAG_ constants, which ClassificaAdapter reads back. The two public methods do the same
 * work against two endpoints, the overall ranking and the challenge ranking, and each POSTs
 * position and size. A null response yields an empty list. An entry missing any expected field is
 * skipped and the loop continues. Network exceptions from JSONParser are passed on to the caller.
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

public class ClassificaController {

	// JSON parser class
	private JSONParser jsonParser = new JSONParser();
	/**
	 * Holds the last array received; both methods overwrite it on every call.
	 */
	private JSONArray classificaResult;

	/**
	 * Each constant is both the JSON field name read from the server and the map key the adapter
	 * reads, so changing one changes both sides.
	 */
	public static String TAG_USERNAME = "username";
	public static String TAG_MAX = "max";
	public static String TAG_AVATAR = "avatar";
	public static String TAG_POSIZIONE = "posizione";
    public static String TAG_USERID = "id";
    public static String TAG_FACEBOOKID = "facebookId";
    public static String TAG_CONNESSO = "connesso";

	/**
	 * position and size are posted as decimal strings, so position 0 and size 20 send position=0
	 * and size=20; the user id goes into the URL path.
	 */
	public ArrayList<HashMap<String, String>> getClassifica(Long userId, long position, long size)
            throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		ArrayList<HashMap<String, String>> classifica = new ArrayList<HashMap<String, String>>();
        String url = DaGame.urlServer.concat("users/").concat(userId.toString()).concat("/classifica.do");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("position", String.valueOf(position)));
		params.add(new BasicNameValuePair("size", String.valueOf(size)));
		classificaResult = jsonParser.makeHttpRequestForArray(
                url, "POST", params);
		// With no array, the loop is skipped and an empty list is returned.
		if (classificaResult != null)
			// looping through all ranking entries
			for (int i = 0; i < classificaResult.length(); i++) {
				// getString throws when a field is absent, so an entry lacking any of the seven
				// keys is dropped whole and the loop moves on; getString also turns numbers into
				// text, which is why max and posizione arrive as strings.
				try {
					JSONObject c = (JSONObject) classificaResult
							.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					// Salvo le colonne da visualizzare
					map.put(TAG_USERNAME,
							c.getString(TAG_USERNAME));
					map.put(TAG_MAX, c.getString(TAG_MAX));
					map.put(TAG_AVATAR, c.getString(TAG_AVATAR));
					map.put(TAG_POSIZIONE,
							c.getString(TAG_POSIZIONE));
                    map.put(TAG_USERID, c.getString(TAG_USERID));
                    map.put(TAG_FACEBOOKID, c.getString(TAG_FACEBOOKID));
                    map.put(TAG_CONNESSO, c.getString(TAG_CONNESSO));
					classifica.add(map);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		return classifica;
	}

    /**
     * Identical to getClassifica apart from the classifica_sfida.do endpoint, so the adapter can
     * show either list with the same keys.
     */
    public ArrayList<HashMap<String, String>> getClassificaSfida(Long userId, long position, long size) throws UnsupportedEncodingException,
            ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
        ArrayList<HashMap<String, String>> classifica = new ArrayList<HashMap<String, String>>();
        String url = DaGame.urlServer.concat("users/").concat(userId.toString()).concat("/classifica_sfida.do");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("position", String.valueOf(position)));
        params.add(new BasicNameValuePair("size", String.valueOf(size)));
        classificaResult = jsonParser.makeHttpRequestForArray(
                url, "POST", params);

        if (classificaResult != null)
        for (int i = 0; i < classificaResult.length(); i++) {
            try {
                JSONObject c = (JSONObject) classificaResult
                        .get(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // Salvo le colonne da visualizzare
                map.put(TAG_USERNAME,
                        c.getString(TAG_USERNAME));
                map.put(TAG_MAX, c.getString(TAG_MAX));
                map.put(TAG_AVATAR, c.getString(TAG_AVATAR));
                map.put(TAG_POSIZIONE,
                        c.getString(TAG_POSIZIONE));
                map.put(TAG_USERID, c.getString(TAG_USERID));
                map.put(TAG_FACEBOOKID, c.getString(TAG_FACEBOOKID));
                map.put(TAG_CONNESSO, c.getString(TAG_CONNESSO));
                classifica.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return classifica;
    }

}

/*
 * Fetches sport and athlete lists from the game server by POST and flattens each JSON array
 * element into a HashMap of string values keyed by the TAG constants. getAlternativeSport retries
 * in English when the requested language yields an empty array, while getListaAtleti makes a
 * single request. Elements missing a key are printed and dropped, so the returned lists can be
 * shorter than the server's arrays.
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

public class SportController {
	
	
	/**
	 * Built by the constructor; both methods send their requests through it.
	 */
	private JSONParser jsonParser;
	
	//Tag utilizzati dal server nelle risposte su sport e atleti
	public static String TAG_ID="id";
	/**
	 * Alternative sports read TAG_ID, TAG_NOME and TAG_LINGUA; athletes read TAG_ID, TAG_NOME,
	 * TAG_IDSPORT, TAG_SPORT and TAG_LIVELLO.
	 */
	public static String TAG_NOME="nome";
	public static String TAG_IDSPORT="idsport";
	public static String TAG_SPORT="sport";
	public static String TAG_LIVELLO="livello";
	public static String TAG_LINGUA="lingua";
	
	
	/**Costruttore
	 * 
	 */
	public SportController()
	{
		jsonParser=new JSONParser();
	}
	
	/**Chiede al server gli sport alternativi nella lingua indicata; se non ce ne sono, li richiede in inglese.
	 * 
	 * @param idSport
	 * @param lingua
	 * @return sports
	 * @throws UnsupportedEncodingException
	 * @throws ClientProtocolException
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */	
	public ArrayList<HashMap<String,String>> getAlternativeSport(Long idSport, String lingua) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException
	{
		ArrayList<HashMap<String,String>> sports = new ArrayList<HashMap<String,String>>();
		String url;
		String metodo="POST";
		
		// The path is appended with no leading slash, so the result depends on urlServer ending in
		// one.
		url = DaGame.urlServer.concat("users/get_alternative_sport.do");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(idSport)));		
		nameValuePairs.add(new BasicNameValuePair("lingua", lingua));
		JSONArray json;
		json = jsonParser.makeHttpRequestForArray(url, metodo, nameValuePairs);
		// Only an empty array triggers the English retry; a non-empty one is used even if every
		// element then fails to parse.
		if(json.length()>0)
		{
			for (int i=0;i<json.length();i++){
				try{
					// An element that is not a JSONObject raises a ClassCastException, which is
					// not caught and ends the method; a missing key raises a JSONException, which
					// drops only this element.
					JSONObject c = (JSONObject) json.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_ID, c.getString(TAG_ID));
					map.put(TAG_NOME, c.getString(TAG_NOME));
					map.put(TAG_LINGUA, c.getString(TAG_LINGUA));
					sports.add(map);

				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
		else
		{
			// The parameters are rebuilt with the same id and lingua forced to en; the English
			// reply is returned even if it is also empty, with no further fallback.
			nameValuePairs.clear();
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(idSport)));		
			nameValuePairs.add(new BasicNameValuePair("lingua", "en"));
			json = jsonParser.makeHttpRequestForArray(url, metodo, nameValuePairs);
			for (int i=0;i<json.length();i++){
				try{
					JSONObject c = (JSONObject) json.get(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(TAG_ID, c.getString(TAG_ID));
					map.put(TAG_NOME, c.getString(TAG_NOME));
					map.put(TAG_LINGUA, c.getString(TAG_LINGUA));
					sports.add(map);

				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
		return sports;
	}
	
	/**Chiede al server la lista degli atleti per il livello e la lingua indicati.
	 * 
	 * @param livello
	 * @param lingua
	 * @return atleti
	 * @throws UnsupportedEncodingException 
	 * @throws ConnectTimeoutException 
	 * @throws SocketTimeoutException 
	 * @throws ClientProtocolException 
	 */
	public ArrayList<HashMap<String, String>> getListaAtleti(Long livello, String lingua) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException
	{
		ArrayList<HashMap<String,String>> atleti = new ArrayList<HashMap<String,String>>();
		String url;
		String metodo="POST";
		
		url = DaGame.urlServer.concat("users/get_lista_atleti.do");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("livello", String.valueOf(livello)));		
		nameValuePairs.add(new BasicNameValuePair("lingua", lingua));
		JSONArray json;
		json = jsonParser.makeHttpRequestForArray(url, metodo, nameValuePairs);
		// Each athlete map needs all five keys; an element missing any of them is skipped after
		// the exception is printed.
		for (int i=0;i<json.length();i++){
			try{

				JSONObject c = (JSONObject) json.get(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(TAG_ID, c.getString(TAG_ID));
				map.put(TAG_NOME, c.getString(TAG_NOME));
				map.put(TAG_IDSPORT, c.getString(TAG_IDSPORT));
				map.put(TAG_SPORT, c.getString(TAG_SPORT));
				map.put(TAG_LIVELLO, c.getString(TAG_LIVELLO));
				atleti.add(map);

			}catch(JSONException e){
				e.printStackTrace();
			}

		}
		return atleti;
	}
}

/*
 * Sends a user's challenge actions to the game server over HTTP POST and turns each JSON reply
 * into a Sfida. Both methods build form parameters and post them to a URL made from
 * DaGame.urlServer and the user id. They copy each present, non-null reply field into a fresh
 * Sfida, so absent fields keep the Sfida's defaults. Each result is then stored in the shared
 * static DaGame.sfida, and the opponent's details are copied into other DaGame fields depending on
 * which side of the challenge DaGame.id is on. JSON and null-reply failures are printed and
 * swallowed; only the declared exceptions reach the caller.
 */
package com.taldetix.controllers;

import com.taldetix.model.DaGame;
import com.taldetix.model.Sfida;
import com.taldetix.utils.JSONParser;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SfidaController {

	private JSONParser jsonParser;
	/**
	 * These are the key names looked up in the server's JSON replies, so a change here must match
	 * the exact strings the server sends.
	 */
	public static String TAG_ID="id";
	public static String TAG_STATO_SFIDA="stato";
	//TAG per campi sfida
	public static String TAG_IDSFIDANTE="idsfidante";
	public static String TAG_IDSFIDATO="idsfidato";
	public static String TAG_SFIDANTE="sfidante";
	public static String TAG_SFIDATO="sfidato";
	public static String TAG_FBSFIDANTE="fbsfidante";
	public static String TAG_FBSFIDATO="fbsfidato";
	public static String TAG_PUNTEGGIOSFIDANTE="punteggioSfidante";
	public static String TAG_PUNTEGGIOSFIDATO="punteggioSfidato";
	public static String TAG_SFIDANTE_GIOCATA = "sfidanteGiocata";
	public static String TAG_SFIDATO_GIOCATA = "sfidatoGiocata";
	public static String TAG_VINCITORE = "vincitore";
	public static String TAG_DATA_CHIUSURA = "dataChiusura";
	public static String TAG_DATA_INSERIMENTO = "dataInserimento";
	public static String TAG_AVVERSARIOCONNESSO = "avversarioConnesso";
	public static String TAG_AVATARAVVERSARIO = "avatarAvversario";
	public static String TAG_AVATAR = "avatar";
	public static String TAG_CONNESSO = "connesso";
	
	
	public SfidaController()
	{
		jsonParser = new JSONParser();
	}

	/**Manda al server i dati della sfida da salvare.
	 * 
	 * @param codiceSfida
	 * @param idUtente
	 * @param punteggio
	 * @param partitaVinta
	 * @param coins
	 * @return sfida
	 * @throws UnsupportedEncodingException
	 * @throws ClientProtocolException
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */	
	public Sfida salvaSfida(long codiceSfida, long idUtente,Long punteggio, boolean partitaVinta, int coins) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException
	{
		// The user id travels in the URL path, not in these pairs; String.valueOf on the Long
		// punteggio sends the text "null" when it is null instead of failing.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("codiceSfida", String.valueOf(codiceSfida)));
		nameValuePairs.add(new BasicNameValuePair("punteggio", String.valueOf(punteggio)));
		nameValuePairs.add(new BasicNameValuePair("tavolino", String.valueOf(partitaVinta)));
		nameValuePairs.add(new BasicNameValuePair("coins", String.valueOf(coins)));
		
		Sfida sfida = new Sfida();
		// With idUtente 42 the URL is urlServer followed by /users/42/salva_sfida.do.
		String url = DaGame.urlServer.concat("/users/").concat(String.valueOf(idUtente)).concat("/salva_sfida.do");
		JSONObject json;
		// A timeout or protocol failure here is thrown straight out of the method, before anything
		// is written to DaGame.
		json = jsonParser.makeHttpRequest(url, "POST", nameValuePairs);
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// The id is required. If it is missing, or the reply is not JSON (json null), the
			// exception skips every field below, and a Sfida with default values is still stored
			// and returned.
			sfida.setId(json.getLong(TAG_ID));
			// Each optional field is copied only when it is present and not JSON null, so a
			// missing key keeps the default; a value of the wrong type still throws and skips all
			// remaining fields.
			if(json.has(TAG_IDSFIDANTE) && !json.isNull(TAG_IDSFIDANTE))
				sfida.setIdsfidante(json.getLong(TAG_IDSFIDANTE));
			if(json.has(TAG_IDSFIDATO) && !json.isNull(TAG_IDSFIDATO))
				sfida.setIdsfidato(json.getLong(TAG_IDSFIDATO));
			if(json.has(TAG_SFIDANTE_GIOCATA) && !json.isNull(TAG_SFIDANTE_GIOCATA))
				sfida.setSfidanteGiocata(json.getString(TAG_SFIDANTE_GIOCATA));
			if(json.has(TAG_SFIDATO_GIOCATA) && !json.isNull(TAG_SFIDATO_GIOCATA))
				sfida.setSfidatoGiocata(json.getString(TAG_SFIDATO_GIOCATA));
			if(json.has(TAG_SFIDANTE) && !json.isNull(TAG_SFIDANTE))
				sfida.setSfidante(json.getString(TAG_SFIDANTE));
			if(json.has(TAG_SFIDATO) && !json.isNull(TAG_SFIDATO))
				sfida.setSfidato(json.getString(TAG_SFIDATO));
			if(json.has(TAG_FBSFIDANTE) && !json.isNull(TAG_FBSFIDANTE))
				sfida.setFbsfidante(json.getString(TAG_FBSFIDANTE));
			if(json.has(TAG_FBSFIDATO) && !json.isNull(TAG_FBSFIDATO))
				sfida.setFbsfidato(json.getString(TAG_FBSFIDATO));
			if(json.has(TAG_PUNTEGGIOSFIDANTE) && !json.isNull(TAG_PUNTEGGIOSFIDANTE))
				sfida.setPunteggioSfidante(json.getInt(TAG_PUNTEGGIOSFIDANTE));
			if(json.has(TAG_PUNTEGGIOSFIDATO) && !json.isNull(TAG_PUNTEGGIOSFIDATO))
				sfida.setPunteggioSfidato(json.getInt(TAG_PUNTEGGIOSFIDATO));
			if(json.has(TAG_STATO_SFIDA) && !json.isNull(TAG_STATO_SFIDA))
				sfida.setStato(json.getString(TAG_STATO_SFIDA));
			if(json.has(TAG_VINCITORE) && !json.isNull(TAG_VINCITORE))
				sfida.setVincitore(json.getLong(TAG_VINCITORE));
			// Dates are parsed in their own try, so a bad date keeps every field set above, though
			// a bad dataChiusura still skips dataInserimento.
			try {
				if(json.has(TAG_DATA_CHIUSURA) && !json.isNull(TAG_DATA_CHIUSURA))
					sfida.setDataChiusura(format.parse(json.getString(TAG_DATA_CHIUSURA)));
				if(json.has(TAG_DATA_INSERIMENTO) && !json.isNull(TAG_DATA_INSERIMENTO))
					sfida.setDataInserimento(format.parse(json.getString(TAG_DATA_INSERIMENTO)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		// The result is published globally even after a failed parse, replacing any earlier
		// challenge.
		DaGame.sfida = sfida;
		// When the current user is the challenged player, the opponent is the challenger, so the
		// challenger's score, name and fb value become the opponent data; otherwise these DaGame
		// fields keep their earlier values.
		if(DaGame.id == sfida.getIdsfidato()){
			DaGame.puntiSfidaAvversario = DaGame.sfida.getPunteggioSfidante();
			DaGame.usernameAvversario = DaGame.sfida.getSfidante();
			DaGame.fbAvversario = DaGame.sfida.getFbsfidante();
		}
		return sfida;
	}
	
	/**Chiede al server di creare una sfida per l'utente al livello indicato.
	 * 
	 * @param idUtente
	 * @param livello
	 * @return sfida
	 * @throws UnsupportedEncodingException
	 * @throws ClientProtocolException
	 * @throws SocketTimeoutException
	 * @throws ConnectTimeoutException
	 */	
	public Sfida creaSfida(Long idUtente, Long livello) throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException
	{
		Sfida sfida=new Sfida();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("idUtente", String.valueOf(idUtente)));
		nameValuePairs.add(new BasicNameValuePair("livello", String.valueOf(livello)));
		// idUtente must not be null: toString throws a NullPointerException here, before any
		// request is sent.
		String url = DaGame.urlServer.concat("/users/").concat(idUtente.toString()).concat("/crea_sfida.do");
		JSONObject json;
		json = jsonParser.makeHttpRequest(url, "POST", nameValuePairs);
		// A reply that is not JSON (json null) is handled like a partial parse
		try {
			// Only the challenger-side fields, both avatars and both connection flags are read;
			// the sfidato fields and the dates are not parsed by this method.
			sfida.setId(json.getLong(TAG_ID));
			if(json.has(TAG_IDSFIDANTE) && !json.isNull(TAG_IDSFIDANTE))
				sfida.setIdsfidante(json.getLong(TAG_IDSFIDANTE));
			if(json.has(TAG_SFIDANTE) && !json.isNull(TAG_SFIDANTE))
				sfida.setSfidante(json.getString(TAG_SFIDANTE));
			if(json.has(TAG_FBSFIDANTE) && !json.isNull(TAG_FBSFIDANTE))
				sfida.setFbsfidante(json.getString(TAG_FBSFIDANTE));
			if(json.has(TAG_PUNTEGGIOSFIDANTE) && !json.isNull(TAG_PUNTEGGIOSFIDANTE))
				sfida.setPunteggioSfidante(json.getInt(TAG_PUNTEGGIOSFIDANTE));
			if(json.has(TAG_VINCITORE) && !json.isNull(TAG_VINCITORE))
				sfida.setVincitore(json.getLong(TAG_VINCITORE));
			if(json.has(TAG_AVATAR) && !json.isNull(TAG_AVATAR))
				sfida.setAvatar(json.getLong(TAG_AVATAR));
			if(json.has(TAG_AVATARAVVERSARIO) && !json.isNull(TAG_AVATARAVVERSARIO))
				sfida.setAvataravversario(json.getLong(TAG_AVATARAVVERSARIO));
			if(json.has(TAG_CONNESSO) && !json.isNull(TAG_CONNESSO))
				sfida.setConnesso(json.getLong(TAG_CONNESSO));
			if(json.has(TAG_AVVERSARIOCONNESSO) && !json.isNull(TAG_AVVERSARIOCONNESSO))
				sfida.setAvversarioconnesso(json.getLong(TAG_AVVERSARIOCONNESSO));
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		DaGame.sfida = sfida;
		// If the current user is not the challenger, the opponent's score, name, avatar and
		// connection flag come from the challenger-side fields; otherwise only the avatar and
		// connection flag come from the avversario fields, and the opponent score and name already
		// in DaGame stay.
		if(DaGame.id!=sfida.getIdsfidante()){
			DaGame.puntiSfidaAvversario = DaGame.sfida.getPunteggioSfidante();
			DaGame.usernameAvversario = DaGame.sfida.getSfidante();
			DaGame.avatarAvversario = DaGame.sfida.getAvatar();
			DaGame.avversarioConnesso = DaGame.sfida.getConnesso();
		}	
		else{
			DaGame.avatarAvversario = DaGame.sfida.getAvataravversario();
			DaGame.avversarioConnesso = DaGame.sfida.getAvversarioconnesso();
		}
		return sfida;
	}
}

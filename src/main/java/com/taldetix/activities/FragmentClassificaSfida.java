/*
 * Reuses the parent's paging, footer and scroll loading unchanged, because the parent's task
 * fetches every page through the overridable getPagina; only the source of the rows differs.
 */
package com.taldetix.activities;

import com.taldetix.controllers.ClassificaController;
import com.taldetix.model.DaGame;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * The challenge ranking: the general one's list, fed by the challenge results.
 */
public class FragmentClassificaSfida extends FragmentClassifica {

	@Override
	protected ArrayList<HashMap<String, String>> getPagina(ClassificaController controller, long position, long size)
			throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		// Same player id, offset and page size as the general ranking, sent to the challenge
		// ranking instead.
		return controller.getClassificaSfida(DaGame.id, position, size);
	}
}

/*
 * Fetches the current user's profile off the UI thread while a progress dialog is shown, then
 * opens the profile screen or reports an error. onPreExecute shows the dialog and clears the
 * failure flag. doInBackground asks ProfiloController for the info of the user whose id is
 * DaGame.id. onPostExecute then reads result, problemi and messaggioErrore, the fields the
 * background step filled in, to pass that outcome from the worker thread to the UI thread.
 */
package com.taldetix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.Toast;

import com.taldetix.R;
import com.taldetix.activities.ProfiloActivity;
import com.taldetix.controllers.ProfiloController;
import com.taldetix.model.DaGame;
import com.taldetix.model.InfoUtente;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class AsyncGoProfilo extends AsyncTask<String, String, String> {

	// Progress Dialog
	private ProgressDialog pDialog;
	private InfoUtente result;
	private Context myContext;
	/**
	 * True only when doInBackground caught one of its handled exceptions, in which case
	 * onPostExecute shows messaggioErrore in a toast instead of opening the profile.
	 */
	private boolean problemi;
	// String resource of the error to show on the UI thread
	private int messaggioErrore;

	public AsyncGoProfilo(Context context) {
		this.myContext = context;
	}

	/**
	 * Before starting background thread Show Progress Dialog
	 * */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(myContext);
		pDialog.setMessage(Html.fromHtml(myContext  .getString(R.string.caricamentoMex)));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(true);
		pDialog.show();
		problemi = false;
	}

	/**
	 * Getting profile info
	 * */
	protected String doInBackground(String... args) {
		ProfiloController controller = new ProfiloController();
		try {
			result = controller.getInfoUtente((int) DaGame.id);
		} catch (UnsupportedEncodingException |ClientProtocolException e) {
			messaggioErrore = R.string.connessioneErrore;
			problemi = true;
		}catch (SocketTimeoutException | ConnectTimeoutException e) {
			messaggioErrore = R.string.connessioneLenta;
			problemi = true;
		}
		// The returned string is ignored, because onPostExecute decides what to do from problemi.
		return "OK";
	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * **/
	protected void onPostExecute(String file_url) {

		// dismiss the dialog once done
		if (!problemi) {
			Intent profileIntent = new Intent(myContext,
					ProfiloActivity.class);
			profileIntent.putExtra("info", result);
			myContext.startActivity(profileIntent);
			pDialog.dismiss();
		} else {
			pDialog.dismiss();
			Toast.makeText(myContext , myContext.getString(messaggioErrore),
					Toast.LENGTH_LONG).show();
		}
	}

}

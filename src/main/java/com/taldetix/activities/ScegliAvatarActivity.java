/*
 * Avatar-picking screen. If no user id is set, it logs out of Facebook and sends the user to the
 * splash screen. Otherwise it gives the list a "load more" footer and an empty AvatarAdapter, then
 * starts LoadAvatar. LoadAvatar fetches rows in the background and passes them to displayDati,
 * which appends them and removes the footer. The fields start, loadingMore and stopLoading hold
 * the list's loading state between these steps. Back goes to the main screen.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.taldetix.R;
import com.taldetix.adapters.AvatarAdapter;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class ScegliAvatarActivity extends Activity {
  	private ListView lis;
  	private boolean loadingMore = false;
  	// variables for Avatar
  	private AvatarAdapter adapter;
  	private ProgressDialog pDialog;

  	private View loadMoreView;
  	private int start;
  	private int limit;
  	private boolean stopLoading = false;

  	@Override
  	public void onBackPressed() {
  		back();
  	}

  	@Override
  	protected void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		setContentView(R.layout.activity_scegliavatar);

  		// An id of zero or less is treated as no logged-in user. The Facebook SDK is initialized
  		// first because LoginManager depends on it.
  		if (DaGame.id <= 0) {
  			FacebookSdk.sdkInitialize(getApplicationContext());
  			LoginManager.getInstance().logOut();
  			Intent intent = new Intent(ScegliAvatarActivity.this,
  					SplashScreenActivity.class);
  			startActivity(intent);
  			finish();
  		} else {
  			lis = (ListView) findViewById(R.id.lis);
  			mainFunction();
  		}
  	}

  	private void back() {
  		Intent intent = new Intent(ScegliAvatarActivity.this,
  				MainActivity.class);
  		startActivity(intent);
  		finish();
  	}

  	@Override
  	protected void onDestroy() {
  		dismissProgressDialog();
  		super.onDestroy();
  		return;
  	}

  	private void mainFunction() {
  		loadMoreView = ((LayoutInflater) this
  				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
  				R.layout.row_load_more, null, false);
  		// The footer is added before setAdapter, which older Android versions require for footers.
  		lis.addFooterView(loadMoreView);

  		// inizializzo la lista degli avatar
  		ArrayList<HashMap<String, String>> sportList = new ArrayList<HashMap<String, String>>();
  		
  		adapter = new AvatarAdapter(this, sportList);

  		lis.setAdapter(adapter);

  		// start counts the rows shown so far. The fetch in LoadAvatar passes 0L, not start.
  		start = 0;
  		limit = 50;
  		// avoid the previous loading...
  		loadingMore = false;

  		new LoadAvatar().execute();

  	}

  	/**
  	 * Aggiunge alla lista gli avatar caricati
  	 * */
  	private void displayDati(ArrayList<HashMap<String, String>> rows) {
  		// An empty result removes the footer and sets stopLoading to mark the source as exhausted;
  		// loadingMore stays true on this branch.
  		if (rows.size() == 0) {
  			lis.removeFooterView(loadMoreView);
  			stopLoading = true;
  		} else {
  			for (int i = 0; i < rows.size(); i++) {
  				// Each appended row advances start by one. For example, three rows starting from 0
  				// leave start at 3.
  				start++;
  				adapter.add(rows.get(i));
  			}
  			lis.removeFooterView(loadMoreView);
  			adapter.notifyDataSetChanged();

  			loadingMore = false;
  		}
  	}

  	/**
  	 * This does nothing when pDialog is null or already hidden, so onDestroy can call it
  	 * unconditionally.
  	 */
  	private void dismissProgressDialog() {
  		if (pDialog != null && pDialog.isShowing()) {
  			pDialog.dismiss();
  		}
  	}

  	private class LoadAvatar extends
  			AsyncTask<String, String, String> {

  		private ArrayList<HashMap<String, String>> result;

  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  			loadingMore = true;
  		}

  		protected String doInBackground(String... args) {
  			SportController controller = new SportController();

  			try {			
  				// On an encoding or protocol error, result stays null and nothing is shown. On a
  				// timeout, a toast appears. In both cases onPostExecute then adds no rows.
  				result = controller.getAlternativeSport(0L, DaGame.deviceLanguage);
  			} catch (UnsupportedEncodingException | ClientProtocolException e) {
  				loadingMore = false;
  			} catch (SocketTimeoutException | ConnectTimeoutException e) {
  				// i toast vanno mostrati sul thread della UI
  				runOnUiThread(new Runnable() {
  					@Override
  					public void run() {
  						// Html.fromHtml lets the string resource carry markup in the toast.
  						Toast.makeText(
  								ScegliAvatarActivity.this,
  								Html.fromHtml(getString(R.string.connessioneLenta)),
  								Toast.LENGTH_LONG).show();
  					}
  				});
  				loadingMore = false;
  			}
  			// The returned string is not used; onPostExecute reads the result field.
  			return "OK";
  		}

  		protected void onPostExecute(String file_url) {
  			if (result != null) {
  				displayDati(result);
  			}
  		}
  	}

}

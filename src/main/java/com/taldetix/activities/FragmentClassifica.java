/*
 * Fetches the ranking in pages of DIMENSIONE_PAGINA rows on an AsyncTask and appends each page to
 * the list's adapter on the UI thread. The scroll listener and the task share two flags.
 * loadingMore keeps two page requests from running at once. stopLoading ends paging for good once
 * a page is empty or a request fails. Subclasses change only where a page comes from, by
 * overriding getPagina.
 */
package com.taldetix.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.taldetix.R;
import com.taldetix.adapters.ClassificaAdapter;
import com.taldetix.controllers.ClassificaController;
import com.taldetix.model.DaGame;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * The general ranking, a page at a time: the first when the tab opens, the next when the list is
 * scrolled to its end, until a page comes back empty.
 */
public class FragmentClassifica extends Fragment {

	private static final int DIMENSIONE_PAGINA = 20;

	private ListView lis;
	private View loadMoreView;
	private ClassificaAdapter adapter;
	private ArrayList<HashMap<String, String>> classifica = new ArrayList<HashMap<String, String>>();
	private boolean loadingMore = false;
	private boolean stopLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_classifica, container, false);
		lis = (ListView) view.findViewById(R.id.lis);
		loadMoreView = inflater.inflate(R.layout.row_load_more, null, false);
		// The fragment's fields can outlive its view, so each new view starts the ranking again
		// from an empty list at offset zero.
		classifica.clear();
		stopLoading = false;
		// Added before setAdapter, which older ListView versions require; the footer is not
		// selectable and is removed when paging stops.
		lis.addFooterView(loadMoreView, null, false);
		adapter = new ClassificaAdapter(getActivity(), classifica);
		lis.setAdapter(adapter);

		new LoadClassifica().execute();

		lis.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount counts the footer too, so with 20 rows and 9 visible from row 12,
				// 12 + 9 >= 21 and the next page is requested; a first page shorter than the
				// screen meets this at once.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore && !stopLoading)
					new LoadClassifica().execute();
			}
		});
		return view;
	}

	/**
	 * One page of the ranking this tab shows.
	 */
	protected ArrayList<HashMap<String, String>> getPagina(ClassificaController controller, long position, long size)
			throws UnsupportedEncodingException, ClientProtocolException, SocketTimeoutException, ConnectTimeoutException {
		return controller.getClassifica(DaGame.id, position, size);
	}

	private class LoadClassifica extends AsyncTask<String, String, String> {

		private ArrayList<HashMap<String, String>> result;
		private boolean problemi;
		private long position;

		@Override
		protected void onPreExecute() {
			loadingMore = true;
			problemi = false;
			// The offset is the row count held so far, and only an empty page stops paging: 45
			// rows come as pages at 0, 20 and 40 (five rows), then an empty request at 45.
			position = classifica.size();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				result = getPagina(new ClassificaController(), position, DIMENSIONE_PAGINA);
			} catch (UnsupportedEncodingException | ClientProtocolException | SocketTimeoutException | ConnectTimeoutException e) {
				problemi = true;
			}
			return "OK";
		}

		@Override
		protected void onPostExecute(String args) {
			loadingMore = false;
			if (problemi || result.isEmpty()) {
				// The end of the ranking, or a connection error: no further page is asked for
				stopLoading = true;
				lis.removeFooterView(loadMoreView);
				// isAdded guards getString and the toast, since the fragment may have left its
				// activity while the request ran.
				if (problemi && isAdded())
					Toast.makeText(getActivity(), getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
			} else {
				for (HashMap<String, String> riga : result)
					adapter.add(riga);
				adapter.notifyDataSetChanged();
			}
		}
	}
}

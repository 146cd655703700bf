/*
 * Renders one ranking row per map produced by ClassificaController: a picture, the position, a
 * shortened username and the max score. The picture is the user's Facebook Graph picture, loaded
 * through the shared ImageLoader, when the row has a usable facebookId and is marked connected.
 * Otherwise it is a local avatar resource. The row for the logged-in user, matched on DaGame.id,
 * gets a highlight background and white text.
 */
package com.taldetix.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldetix.R;
import com.taldetix.controllers.ClassificaController;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassificaAdapter extends
		ArrayAdapter<HashMap<String, String>> {

	private Context context;
	private ArrayList<HashMap<String, String>> classifica;


	public ClassificaAdapter(Activity context,
                             ArrayList<HashMap<String, String>> classifica) {
		super(context, R.layout.row_classifica, classifica);
		this.context = context;
		this.classifica = classifica;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.row_classifica, null, true);

		ImageView img = (ImageView) rowView.findViewById(R.id.img);
		HashMap<String, String> item = classifica.get(position);

		// The avatar number must be an integer string even when the Facebook picture ends up being
		// used instead.
		int avatar = Integer.parseInt(item
				.get(ClassificaController.TAG_AVATAR));
		String facebookId = item.get(ClassificaController.TAG_FACEBOOKID);
		String connesso = item.get(ClassificaController.TAG_CONNESSO);

		// The Facebook picture is used only when the id is neither null, the literal text "null"
		// nor empty, and connesso is exactly "1"; any other value falls back to the avatar.
		if (facebookId!=null && !facebookId.equals("null") && !facebookId.equals("") && connesso.equals("1")) {
			// Caricamento foto facebook
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage("https://graph.facebook.com/".concat(facebookId).concat("/picture"), img, DaGame.defaultOptions);
		} else {
			// Avatar
			img.setImageResource(Utility.getAvatarResource(avatar));
		}


		// Posizione
		TextView posizioneView = (TextView) rowView.findViewById(R.id.posizione);
		posizioneView.setText(item
				.get(ClassificaController.TAG_POSIZIONE));

		// Username
		TextView usernameView = (TextView) rowView.findViewById(R.id.username);
		String username = item.get(ClassificaController.TAG_USERNAME);
		// Names longer than 20 characters are cut to 17 plus an ellipsis, so a 25-character name
		// shows as 20 characters; a name of exactly 20 stays whole.
		if (username.length() > 20)
			username = username.substring(0,17).concat("...");
		usernameView.setText(username);

		// Max
		TextView maxView = (TextView) rowView.findViewById(R.id.max);
		maxView.setText(item.get(ClassificaController.TAG_MAX));

		// Ids are compared as strings, so the row's id must be the plain decimal form of DaGame.id
		// for the highlight to apply.
		if (item.get(ClassificaController.TAG_USERID).equals(String.valueOf(DaGame.id))) {
			rowView.setBackgroundColor(0xff009688);
			posizioneView.setTextColor(Color.WHITE);
			usernameView.setTextColor(Color.WHITE);
			maxView.setTextColor(Color.WHITE);
		}
		rowView.invalidate();

		return rowView;
	}

}

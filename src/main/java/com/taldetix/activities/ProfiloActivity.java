/*
 * Fills the profile screen from the InfoUtente passed in its intent, making no request of its own,
 * and opens the avatar chooser on demand.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldetix.R;
import com.taldetix.model.InfoUtente;
import com.taldetix.utils.Utility;

/**
 * The player's profile, as AsyncGoProfilo loaded it (extra "info"), and the way to change avatar.
 */
public class ProfiloActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profilo);

		// The extra must hold an InfoUtente; a missing one leaves info null and the next lines
		// throw.
		InfoUtente info = (InfoUtente) getIntent().getSerializableExtra("info");

		((ImageView) findViewById(R.id.img)).setImageResource(Utility.getAvatarResource(info.getAvatar()));
		((TextView) findViewById(R.id.username)).setText(info.getUsername());
		((TextView) findViewById(R.id.mail)).setText(info.getEmail());
		((TextView) findViewById(R.id.max)).setText(getString(R.string.record).concat(" ").concat(String.valueOf(info.getMax())));
		((TextView) findViewById(R.id.livello)).setText(getString(R.string.livelloMax).concat(" ").concat(String.valueOf(info.getLivelloMax())));
		((TextView) findViewById(R.id.coins)).setText(getString(R.string.monete).concat(" ").concat(String.valueOf(info.getCoins())));

		findViewById(R.id.btnAvatar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen is not finished, so Back from the chooser returns here.
				startActivity(new Intent(ProfiloActivity.this, ScegliAvatarActivity.class));
			}
		});
	}
}

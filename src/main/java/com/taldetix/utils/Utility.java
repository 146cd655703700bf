package com.taldetix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetix.R;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {

	// One avatar a sport, numbered from 1 as the server numbers them
	private static final int[] AVATAR = {R.drawable.avatar1, R.drawable.avatar2, R.drawable.avatar3,
			R.drawable.avatar4, R.drawable.avatar5, R.drawable.avatar6};

	/**
	 * Shows a toast from any thread: toasts can only be shown from the UI thread.
	 */
	public static void showToastOnUiThread(final Activity activity, final int messageId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, activity.getString(messageId), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Sizes a shown dialog to the given percentages of the screen's width and height.
	 */
	public static void setFullScreen(Dialog dialog, Activity activity, int larghezza, int altezza) {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = metrics.widthPixels * larghezza / 100;
		lp.height = metrics.heightPixels * altezza / 100;
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * The free games are used up and none were bought.
	 */
	public static void showAlertOver100Sfide(Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.alert_ok);

		TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
		titolo.setText(activity.getString(R.string.alertAttenzione));
		TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
		messaggio.setText(activity.getString(R.string.over100Sfide));

		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setText(activity.getString(R.string.alertBtnOk));
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		setFullScreen(dialog, activity, 90, 60);
	}

	/**
	 * The MD5 of the text, as 32 lower-case hex digits.
	 */
	public static String md5(String testo) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(testo.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The drawable of avatar N; an avatar the app does not know shows as the first.
	 */
	public static int getAvatarResource(long avatar) {
		if (avatar < 1 || avatar > AVATAR.length)
			return AVATAR[0];
		return AVATAR[(int) avatar - 1];
	}
}

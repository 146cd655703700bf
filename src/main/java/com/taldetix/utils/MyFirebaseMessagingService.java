/*
 * Turns incoming push messages into a system notification. onMessageReceived takes the "mex" data
 * value, swaps a leading code character for a localized prefix, and passes the text to
 * sendNotification, which posts a notification that opens the splash screen when tapped.
 */
package com.taldetix.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldetix.R;
import com.taldetix.activities.SplashScreenActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage notification) {
		String message = "";
		if (notification.getData().size() > 0) {
			message = notification.getData().get("mex");
		}
		if (message != null && !message.isEmpty()) {
			// For example "1Rome" becomes the mex1 string, a space, then "Rome"; replaceFirst acts
			// at index 0 because the first character is itself the pattern.
			if (message.substring(0, 1).equals("1"))
				message = message.replaceFirst(message.substring(0, 1), getString(R.string.mex1).concat(" "));
			else if (message.substring(0, 1).equals("2"))
				message = message.replaceFirst(message.substring(0, 1), getString(R.string.mex2).concat(" "));
			else if (message.substring(0, 1).equals("X"))
				message = message.replaceFirst(message.substring(0, 1), getString(R.string.mexX).concat(" "));
		}

		sendNotification(message);
	}

	public void sendNotification(String messageBody) {

		Intent intent = new Intent(this, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_ONE_SHOT lets this pending intent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.appicon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(messageBody)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);

		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one instead of stacking.
		manager.notify(0, notificationBuilder.build());
	}

}

/*
 * Checks that a push message reaches MyFirebaseMessagingService through the manifest's intent
 * filter. It must become a notification whose text comes from the "mex" field and whose tap opens
 * the splash screen.
 */
package com.taldetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.taldetix.activities.SplashScreenActivity;
import com.taldetix.utils.MyFirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages become notifications (issue 13). */
public class NotificheTest extends ProvaBase {

	/** Delivers a push message as the device does: to the service the manifest registers for it. */
	private static Notification notifica(String mex) {
		Application app = RuntimeEnvironment.getApplication();
		Intent messaggio = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
		List<ResolveInfo> servizi = app.getPackageManager().queryIntentServices(messaggio, 0);
		// Fails unless the manifest resolves the messaging action to this service first.
		assertEquals(MyFirebaseMessagingService.class.getName(), servizi.get(0).serviceInfo.name);
		// Without mex the intent carries an "altro" extra instead, so the message is never empty.
		messaggio.putExtra(mex != null ? "mex" : "altro", mex != null ? mex : "dato");
		Robolectric.buildService(MyFirebaseMessagingService.class, messaggio).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void unMessaggioDiventaUnaNotificaCheApreLaSplash() {
		Notification notifica = notifica("1abc");
		assertEquals(stringa(R.string.app_name), shadowOf(notifica).getContentTitle());
		// "1abc" gives the mex1 string followed by " abc": the leading 1 picks the text and the
		// rest is appended after a space.
		assertEquals(stringa(R.string.mex1) + " abc", shadowOf(notifica).getContentText());
		Intent tocco = shadowOf(notifica.contentIntent).getSavedIntent();
		assertEquals(SplashScreenActivity.class.getName(), tocco.getComponent().getClassName());
	}

	@Test
	public void unMessaggioSenzaMexDaUnaNotificaSenzaTesto() {
		assertNull(shadowOf(notifica(null)).getContentText());
	}
}

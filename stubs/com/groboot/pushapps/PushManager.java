/* Stand-in for the PushApps SDK (no push service here): it keeps a device registration id made once per install. */
package com.groboot.pushapps;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private final SharedPreferences prefs;

    private PushManager(Context context) {
        prefs = context.getSharedPreferences("pushapps", Context.MODE_PRIVATE);
    }

    public static PushManager getInstance(Context context) {
        return new PushManager(context.getApplicationContext());
    }

    public static void init(Context context, String projectNumber, String appToken) {
        SharedPreferences prefs = getInstance(context).prefs;
        if (!prefs.contains("registrationId"))
            prefs.edit().putString("registrationId", UUID.randomUUID().toString()).apply();
    }

    public void setDeviceIDType(int type) {
    }

    public void setShouldStackNotifications(boolean stack) {
    }

    public void setNotificationIcon(int icon) {
    }

    public String getDeviceRegistrationId() {
        return prefs.getString("registrationId", "");
    }
}

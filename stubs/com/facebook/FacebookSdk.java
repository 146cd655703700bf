/* Stand-in for the Facebook SDK (no sign-in service here): a log-in is an activity start whose answer comes back through onActivityResult. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}

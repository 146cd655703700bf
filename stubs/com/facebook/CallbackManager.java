/* Stand-in for the Facebook SDK (no sign-in service here): a log-in is an activity start whose answer comes back through onActivityResult. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Registro();
        }
    }

    /** Hands the answer of the log-in activity to the callback registered for its request code. */
    class Registro implements CallbackManager {
        private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

        public void register(int requestCode, FacebookCallback<LoginResult> callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
            if (callback == null)
                return false;
            String userId = data != null ? data.getStringExtra(LoginManager.EXTRA_USER_ID) : null;
            if (resultCode == Activity.RESULT_OK && userId != null)
                callback.onSuccess(new LoginResult(new AccessToken(userId)));
            else if (resultCode == Activity.RESULT_CANCELED)
                callback.onCancel();
            else
                callback.onError(new FacebookException("log-in answer without a user id"));
            return true;
        }
    }
}

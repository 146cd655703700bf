/* Stand-in for the Facebook SDK (no sign-in service here): a log-in is an activity start whose answer comes back through onActivityResult. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

/* Stand-in for the Facebook SDK (no sign-in service here): a log-in is an activity start whose answer comes back through onActivityResult. */
package com.facebook;

public class AccessToken {

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

/* Stand-in for the Facebook SDK (no sign-in service here): a log-in is an activity start whose answer comes back through onActivityResult. */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

/* Stand-in for Google Mobile Ads (no ad service here): a blank ad that loads at once and, shown, runs its whole cycle at once. */
package com.google.android.gms.ads;

public class AdRequest {

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

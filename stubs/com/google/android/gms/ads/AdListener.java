/* Stand-in for Google Mobile Ads (no ad service here): a blank ad that loads at once and, shown, runs its whole cycle at once. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

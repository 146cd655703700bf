/* Stand-in for Google Mobile Ads (no ad service here): a blank ad that loads at once and, shown, runs its whole cycle at once. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}

/* Stand-in for Google Play Billing (no billing service here): it answers unpaid. */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}

/* Stand-in for Google Play Billing's Purchase (see BillingClient). */
package com.android.billingclient.api;

public class Purchase {
    private final String purchaseToken;
    private final String developerPayload;

    /**
     * Built from a token, not the library's purchase JSON.
     */
    Purchase(String purchaseToken, String developerPayload) {
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}

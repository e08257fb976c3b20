/*
 * Stand-in for Google Play Billing's client (com.android.billingclient:billing): the store service
 * is not on this machine, so this class plays a small store of its own. It holds the six point
 * products, ends every purchase unpaid (USER_CANCELED) unless a test has called setPaysForTests,
 * and consumes only the purchases that it issued.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The stand-in store's catalogue: product id and price, written as the store writes it. */
    private static final String[][] CATALOGUE = {
            {"point_charge_01", "₩1,000"},
            {"point_charge_02", "₩3,000"},
            {"point_charge_03", "₩5,000"},
            {"point_charge_04", "₩10,000"},
            {"point_charge_05", "₩30,000"},
            {"point_charge_06", "₩50,000"},
    };

    private static boolean paysForTests = false;

    /** Only a test calls this: when true, launchBillingFlow ends in a paid purchase. */
    public static void setPaysForTests(boolean pays) {
        paysForTests = pays;
    }

    private final PurchasesUpdatedListener listener;
    private final Set<String> unconsumedTokens = new HashSet<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored; the library's client uses it to reach the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Reports OK at once, inside this call, and never calls onBillingServiceDisconnected; the
        // library connects asynchronously.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String[] product : CATALOGUE) {
            if (params.skus.contains(product[0])) found.add(new SkuDetails(product[0], product[1]));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paysForTests) {
            // Ignores the activity and params and shows no purchase screen; the library returns OK
            // on launch and reports a cancel only through the listener.
            BillingResult canceled = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
            listener.onPurchasesUpdated(canceled, null);
            return canceled;
        }
        String token = UUID.randomUUID().toString();
        unconsumedTokens.add(token);
        BillingResult ok = new BillingResult(BillingResponseCode.OK, "");
        listener.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(token, "")));
        return ok;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        if (unconsumedTokens.remove(params.purchaseToken)) {
            consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
        } else {
            consumeListener.onConsumeResponse(
                    new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"), params.purchaseToken);
        }
    }
}

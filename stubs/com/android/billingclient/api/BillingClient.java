package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Play billing client: it talks to the in-memory PlayStore and answers
 * each call on the caller's thread.
 */
public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here. The library binds to the Play service through it.
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This stub never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        int code = PlayStore.connectionResponse();
        ready = code == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(new BillingResult(code, ready ? "" : "Billing service unavailable"));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
            return;
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                PlayStore.products(params.skusList, params.type));
    }

    /**
     * Unlike the library, which answers SERVICE_DISCONNECTED when the client is not ready, this
     * method does not check ready.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(PlayStore.owned(skuType));
    }

    /** Runs the flow at once and reports its outcome to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result;
        Purchase purchase = null;
        if (!ready) {
            result = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        } else if (PlayStore.isOwned(params.skuDetails.getSku())) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        } else {
            purchase = PlayStore.pay(params.skuDetails);
            result = purchase == null ? new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled")
                    : new BillingResult(BillingResponseCode.OK, "");
        }
        listener.onPurchasesUpdated(result, purchase == null ? null : java.util.Collections.singletonList(purchase));
        return result;
    }

    /**
     * There is no readiness check here or in acknowledgePurchase. An unknown token gives
     * ITEM_NOT_OWNED.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = PlayStore.consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onConsumeResponse(new BillingResult(code, ""), params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = PlayStore.acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code, ""));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing. In the library, build() throws when no listener is set or pending
         * purchases were not enabled, and the build() here makes neither check.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }
}

/*
 * Process-wide holder of the one payment Delegate, which receives the results of set-up, purchases
 * and order checks.
 */
package com.obterex.sdk.payment;

import com.obterex.sdk.ObterexError;

import org.json.JSONArray;

public class ObterexPayment {
    private static final ObterexPayment instance = new ObterexPayment();
    private Delegate delegate;

    public static ObterexPayment getInstance() {
        return instance;
    }

    public void setDelegate(Delegate delegate) {
        // Replaces any earlier delegate, and getDelegate returns null until one is set.
        this.delegate = delegate;
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public interface Delegate {
        void onInitializeSuccess(JSONArray productList);

        void onInitializeError(ObterexError error);

        void onPurchaseSuccess(String productId, String throughCargo);

        void onPurchaseError(ObterexError error);

        void onCheckOnGoingSubScriptOrder(JSONArray orders);
    }
}

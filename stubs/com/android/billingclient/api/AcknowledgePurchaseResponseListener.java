package com.android.billingclient.api;

/**
 * Stand-in for the billing library's listener of that name.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

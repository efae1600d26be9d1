/*
 * Base for payment modules; subclasses track set-up in helperInitialized and report whether
 * purchases are possible.
 */
package com.obterex.sdk.payment;

import com.obterex.sdk.BaseModule;

public abstract class BasePaymentHelper extends BaseModule {
    protected boolean helperInitialized = false;

    public abstract boolean canMakePurchases();
}

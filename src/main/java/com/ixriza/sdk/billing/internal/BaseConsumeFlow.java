/*
 * Base for finishing a validated purchase in the store. ValidateFlow calls consume after the
 * server accepts a purchase, and the store subclass reports the outcome through onConsumed.
 */
package com.ixriza.sdk.billing.internal;

import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.model.PayInfo;

/**
 * Finishes a validated purchase in the store: a one-time product is consumed, a subscription
 * acknowledged.
 */
public abstract class BaseConsumeFlow<T> {
    protected final BaseBillingFlow<T> billingFlow;

    protected BaseConsumeFlow(BaseBillingFlow<T> billingFlow) {
        this.billingFlow = billingFlow;
    }

    public abstract void consume(BasePurchaseWrapper<T> purchaseWrapper, PayInfo payInfo);

    /**
     * Once finished, the order leaves the cache; otherwise the purchase stays owned and a later
     * restore validates it again.
     */
    protected void onConsumed(BasePurchaseWrapper<T> purchaseWrapper, PayInfo payInfo, boolean success, int code, String msg) {
        // Logged on both outcomes. Only success drops the cached order, looked up by gameOrderSn.
        BillingReporter.logBillingFlow(code, msg, "consume", payInfo.getGameOrderSn(), purchaseWrapper.getOrderId(), null);
        if (success) {
            billingFlow.billingRepository.remove(payInfo.getGameOrderSn());
        }
    }
}

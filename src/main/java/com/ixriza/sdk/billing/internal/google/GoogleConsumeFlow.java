/*
 * Finishes a Google Play purchase after validation. productType 0 is consumed with consumeAsync,
 * which lets the product be bought again; anything else is acknowledged. Both paths use the
 * purchase token and end in finish. finish turns the BillingResult into the success flag, code and
 * debug message that onConsumed logs and acts on.
 */
package com.ixriza.sdk.billing.internal.google;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.ixriza.sdk.billing.internal.BaseBillingFlow;
import com.ixriza.sdk.billing.internal.BaseConsumeFlow;
import com.ixriza.sdk.billing.internal.BasePurchaseWrapper;
import com.ixriza.sdk.billing.model.PayInfo;

/**
 * Consumes a one-time product, acknowledges a subscription.
 */
public class GoogleConsumeFlow extends BaseConsumeFlow<Purchase> {
    private final BillingClient billingClient;

    public GoogleConsumeFlow(BaseBillingFlow<Purchase> billingFlow, BillingClient billingClient) {
        super(billingFlow);
        this.billingClient = billingClient;
    }

    @Override
    public void consume(final BasePurchaseWrapper<Purchase> purchaseWrapper, final PayInfo payInfo) {
        // The wrapper must hold a purchase; its token identifies the purchase to Play.
        String token = purchaseWrapper.getPurchase().getPurchaseToken();
        // Only 0 is consumed; every other type, including 1, is acknowledged.
        if (payInfo.getProductType() == 0) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    finish(purchaseWrapper, payInfo, billingResult);
                }
            });
        } else {
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    finish(purchaseWrapper, payInfo, billingResult);
                }
            });
        }
    }

    private void finish(BasePurchaseWrapper<Purchase> purchaseWrapper, PayInfo payInfo, BillingResult billingResult) {
        // Only OK counts as success; any other code, ITEM_NOT_OWNED for example, keeps the cached
        // order.
        onConsumed(purchaseWrapper, payInfo, billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK,
                billingResult.getResponseCode(), billingResult.getDebugMessage());
    }
}

/*
 * The game's side of billing: it gets onInit and onComplete through PurchaseCallbackProxy, and
 * requestBizInfo is how an order lacking bizInfo gets one.
 */
package com.ixriza.sdk.billing.internal;

import com.ixriza.sdk.billing.model.PayInfo;

/**
 * Implemented by the game: hears the billing results, and answers requestBizInfo() with
 * BillingManager.onBizInfoResponse.
 */
public interface InnerPurchaseCallback {
    void onInit(boolean success);

    void onComplete(PayInfo payInfo, int code, String message);

    void requestBizInfo();
}

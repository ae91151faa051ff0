/*
 * Passes each billing result to the game's own callback and to the callbacks in
 * BillingManager.purchaseCallbacks, posting through BillingManager's main handler so that game
 * code runs there. The set of targets is built when each posted runnable runs, so a callback
 * registered between the post and the run still hears that result.
 */
package com.ixriza.sdk.billing.internal;

import com.ixriza.sdk.billing.model.PayInfo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Hands each result, on the main thread, to the game's callback and to every callback registered
 * with BillingManager.registerPurchaseCallback.
 */
public class PurchaseCallbackProxy {
    private final InnerPurchaseCallback callback;

    public PurchaseCallbackProxy(InnerPurchaseCallback callback) {
        this.callback = callback;
    }

    public void onInit(final boolean success) {
        BillingManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (InnerPurchaseCallback target : targets()) {
                    target.onInit(success);
                }
            }
        });
    }

    public void onComplete(final PayInfo payInfo, final int code) {
        // Resolved before posting, so every target gets the same text; an unknown code gives "".
        final String message = BillingHelper.errorMessage(code);
        BillingManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                for (InnerPurchaseCallback target : targets()) {
                    target.onComplete(payInfo, code, message);
                }
            }
        });
    }

    /**
     * A callback that is both the game's and registered hears each result once.
     */
    private Set<InnerPurchaseCallback> targets() {
        Set<InnerPurchaseCallback> targets = new LinkedHashSet<>();
        // The game's callback is added first, and LinkedHashSet keeps insertion order, so it hears
        // each result before the registered ones.
        if (callback != null) {
            targets.add(callback);
        }
        targets.addAll(BillingManager.getInstance().purchaseCallbacks);
        return targets;
    }
}

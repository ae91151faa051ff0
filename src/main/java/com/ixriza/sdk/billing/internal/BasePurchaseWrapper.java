/*
 * Base pairing of a store purchase with the game's PayInfo. The store subclass reads the order id,
 * products, receipt, signature and state out of its own purchase type, and ValidateFlow and
 * BillingReporter read them through these getters.
 */
package com.ixriza.sdk.billing.internal;

import com.ixriza.sdk.billing.model.PayInfo;

import java.util.List;

/**
 * A store's purchase paired with the game's order. The purchase is null for an order not yet paid.
 */
public abstract class BasePurchaseWrapper<T> {
    /**
     * Subclass getters must answer for a null purchase too, as GooglePurchaseWrapper's do with
     * empty values.
     */
    protected final T purchase;
    protected final PayInfo payInfo;

    protected BasePurchaseWrapper(T purchase, PayInfo payInfo) {
        this.purchase = purchase;
        this.payInfo = payInfo;
    }

    public T getPurchase() {
        return purchase;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public abstract int getPayChannel();

    public abstract String getOrderId();

    public abstract String getProductId();

    /**
     * Never null.
     */
    public abstract List<String> getProductIds();

    public abstract String getReceiptData();

    public abstract String getSignature();

    public abstract int getPurchaseState();

    /**
     * An order paid by a rewarded video, validated on its own path. Stores that sell such orders
     * override this.
     */
    public boolean isRewardOrder() {
        return false;
    }
}

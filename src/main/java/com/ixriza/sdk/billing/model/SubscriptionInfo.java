/*
 * Gives a read-only view of one subscription's product, expiry and state. With no setters or
 * constructor arguments, its fields get values only through reflection, as Gson sets them.
 */
package com.ixriza.sdk.billing.model;

/**
 * One subscription of the payment server's subscription list.
 */
public class SubscriptionInfo {
    private String productId;
    private long expiryTime;
    private int state;

    public String getProductId() {
        return productId;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public int getState() {
        return state;
    }
}

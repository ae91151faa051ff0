/*
 * Accepts a Play purchase for validation unless it is pending. A one-time product (productType 0)
 * is accepted whatever its acknowledgement; a subscription only while it is unacknowledged.
 */
package com.ixriza.sdk.billing.internal.google;

import com.android.billingclient.api.Purchase;
import com.ixriza.sdk.billing.internal.OrderFilter;

/**
 * Keeps what may be validated: a pending purchase is not paid yet, and an acknowledged
 * subscription is finished already.
 */
public class GoogleOrderFilter implements OrderFilter<Purchase> {
    @Override
    public boolean accept(Purchase purchase, int productType) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            return false;
        }
        return productType == 0 || !purchase.isAcknowledged();
    }
}

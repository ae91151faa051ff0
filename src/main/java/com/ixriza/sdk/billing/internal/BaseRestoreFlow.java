/*
 * Base for a store's restore. The subclass queries its store, narrows the purchases with filter,
 * wraps them and hands them to onRestored, which either validates them through a fresh
 * ValidateFlow or caches each one. Filters must be added before run starts the query.
 */
package com.ixriza.sdk.billing.internal;

import com.ixriza.sdk.billing.model.PayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the purchases a store still holds unfinished. With doValidate they are validated and
 * finished; without, they are only paired with payInfo and cached.
 */
public abstract class BaseRestoreFlow<T> implements Runnable {
    protected final BaseBillingFlow<T> billingFlow;
    protected final PayInfo payInfo;
    protected final boolean doValidate;
    /**
     * With no filters added, every purchase is kept.
     */
    private final List<OrderFilter<T>> orderFilters = new ArrayList<>();

    protected BaseRestoreFlow(BaseBillingFlow<T> billingFlow, PayInfo payInfo, boolean doValidate) {
        this.billingFlow = billingFlow;
        this.payInfo = payInfo;
        this.doValidate = doValidate;
    }

    public void addOrderFilter(OrderFilter<T> orderFilter) {
        orderFilters.add(orderFilter);
    }

    protected List<T> filter(List<T> purchases, int productType) {
        List<T> accepted = new ArrayList<>();
        for (T purchase : purchases) {
            boolean keep = true;
            for (OrderFilter<T> orderFilter : orderFilters) {
                // A purchase must pass every filter. Once one rejects it, && skips calling the
                // filters after it.
                keep = keep && orderFilter.accept(purchase, productType);
            }
            if (keep) {
                accepted.add(purchase);
            }
        }
        return accepted;
    }

    protected void onRestored(List<BasePurchaseWrapper<T>> purchaseWrappers) {
        // When nothing is restored, there is no validation and no cache write.
        if (purchaseWrappers == null || purchaseWrappers.isEmpty()) {
            return;
        }
        if (doValidate) {
            // payInfo may be null here, and then ValidateFlow uses each wrapper's own order.
            billingFlow.createValidateFlow(null).validate(purchaseWrappers, payInfo, true);
        } else {
            for (BasePurchaseWrapper<T> purchaseWrapper : purchaseWrappers) {
                billingFlow.saveCache(purchaseWrapper);
            }
        }
    }
}

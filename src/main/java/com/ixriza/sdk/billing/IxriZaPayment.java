/*
 * Holds only the callback interfaces through which the game receives product lists and
 * subscription lists; the private constructor keeps it from being instantiated.
 */
package com.ixriza.sdk.billing;

import com.ixriza.sdk.billing.model.ProductInfo;
import com.ixriza.sdk.billing.model.SubscriptionInfo;

import java.util.List;

/**
 * The callbacks through which the game hears billing results.
 */
public final class IxriZaPayment {

    private IxriZaPayment() {
    }

    public interface ProductCallback {
        void onComplete(boolean success, List<ProductInfo> products);
    }

    public interface SubscriptionsCallback {
        void onSubscribedList(boolean success, List<SubscriptionInfo> subscriptions);
    }
}

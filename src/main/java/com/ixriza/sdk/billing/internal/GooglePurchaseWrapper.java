/*
 * Wraps a Play Billing Purchase with its order and returns empty or unspecified values while no
 * purchase is attached. Its Factory makes unpaid wrappers for orders being started. After a
 * restore query it pairs each returned purchase with its cached order through BillingRepository,
 * and builds a fresh order when none is found. The channel reported is always PAY_CHANNEL,
 * whatever the order says.
 */
package com.ixriza.sdk.billing.internal;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.ixriza.sdk.billing.internal.repository.BillingRepository;
import com.ixriza.sdk.billing.model.PayInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Google Play purchase paired with the game's order.
 */
public class GooglePurchaseWrapper extends BasePurchaseWrapper<Purchase> {
    static final int PAY_CHANNEL = 2;

    /**
     * Shared, stateless instance; GoogleRestoreFlow wraps its query results through it.
     */
    public static final Factory factory = new Factory();

    public GooglePurchaseWrapper(Purchase purchase, PayInfo payInfo) {
        super(purchase, payInfo);
    }

    @Override
    public int getPayChannel() {
        return PAY_CHANNEL;
    }

    @Override
    public String getOrderId() {
        return purchase == null ? "" : purchase.getOrderId();
    }

    @Override
    public String getProductId() {
        List<String> productIds = getProductIds();
        // Falls back to the order's product while no purchase is attached. When a purchase holds
        // several products, the first one is used.
        return productIds.isEmpty() ? payInfo.getProductId() : productIds.get(0);
    }

    @Override
    public List<String> getProductIds() {
        return purchase == null ? Collections.<String>emptyList() : purchase.getProducts();
    }

    @Override
    public String getReceiptData() {
        return purchase == null ? "" : purchase.getOriginalJson();
    }

    @Override
    public String getSignature() {
        return purchase == null ? "" : purchase.getSignature();
    }

    @Override
    public int getPurchaseState() {
        return purchase == null ? Purchase.PurchaseState.UNSPECIFIED_STATE : purchase.getPurchaseState();
    }

    public static class Factory {
        public BasePurchaseWrapper<Purchase> wrap() {
            return wrap(PayInfo.empty());
        }

        public BasePurchaseWrapper<Purchase> wrap(PayInfo payInfo) {
            return new GooglePurchaseWrapper(null, payInfo);
        }

        /**
         * Pairs each purchase with the order cached under its obfuscated profile id (the
         * gameOrderSn set at launch), else with a new order of its product and productType.
         */
        public List<BasePurchaseWrapper<Purchase>> wrap(BillingRepository repository, List<Purchase> purchases, int productType) {
            // A null list gives null, which BaseRestoreFlow.onRestored treats as nothing restored.
            if (purchases == null) {
                return null;
            }
            List<BasePurchaseWrapper<Purchase>> wrappers = new ArrayList<>(purchases.size());
            for (Purchase purchase : purchases) {
                AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                // A purchase without account identifiers, or whose profile id matches no cached
                // order, gets a new order below. For example, an uncached vip_monthly from the
                // subscription query becomes an order with channel 2, product vip_monthly and
                // productType 1, with no gameOrderSn or bizInfo, so its validation will call
                // requestBizInfo.
                PayInfo payInfo = identifiers == null ? null : repository.get(identifiers.getObfuscatedProfileId());
                if (payInfo == null) {
                    payInfo = new PayInfo();
                    payInfo.setPayChannel(PAY_CHANNEL);
                    payInfo.setProductId(purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0));
                    payInfo.setProductType(productType);
                }
                wrappers.add(new GooglePurchaseWrapper(purchase, payInfo));
            }
            return wrappers;
        }
    }
}

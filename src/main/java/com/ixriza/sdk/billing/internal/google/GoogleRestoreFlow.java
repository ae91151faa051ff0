/*
 * Runs two asynchronous Play purchase queries, one for one-time products as productType 0 and one
 * for subscriptions as 1, and handles each answer on its own. Each answer is logged and dropped
 * unless OK, then passed through the filters. It is then either wrapped with cached orders and
 * validated, or matched against payInfo's product and cached. The two answers may arrive in either
 * order, and each calls onRestored separately.
 */
package com.ixriza.sdk.billing.internal.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.internal.BaseBillingFlow;
import com.ixriza.sdk.billing.internal.BasePurchaseWrapper;
import com.ixriza.sdk.billing.internal.BaseRestoreFlow;
import com.ixriza.sdk.billing.internal.GooglePurchaseWrapper;
import com.ixriza.sdk.billing.internal.repository.BillingRepository;
import com.ixriza.sdk.billing.model.PayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the owned one-time products and subscriptions. With doValidate, those the filters keep
 * are paired with their cached orders and validated; without, the owned purchases of payInfo's
 * product are paired with payInfo and cached.
 */
public class GoogleRestoreFlow extends BaseRestoreFlow<Purchase> {
    private final BillingClient billingClient;

    public GoogleRestoreFlow(BaseBillingFlow<Purchase> billingFlow, PayInfo payInfo, boolean doValidate, BillingClient billingClient) {
        super(billingFlow, payInfo, doValidate);
        this.billingClient = billingClient;
    }

    @Override
    public void run() {
        // Each Play type string is paired with the productType used for filtering and for new
        // orders.
        query(BillingClient.ProductType.INAPP, 0);
        query(BillingClient.ProductType.SUBS, 1);
    }

    private void query(final String type, final int productType) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                // Logged before the result check, so failed queries are recorded too. extra reads
                // like "subs:2".
                BillingReporter.logBillingFlow(billingResult.getResponseCode(), billingResult.getDebugMessage(), "restore",
                        payInfo == null ? "" : payInfo.getGameOrderSn(), "", type + ":" + purchases.size());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                List<Purchase> accepted = filter(purchases, productType);
                if (doValidate) {
                    // BillingRepository pairs each purchase with the order saved at launch; a
                    // purchase with no match gets a new order.
                    onRestored(GooglePurchaseWrapper.factory.wrap(BillingRepository.getInstance(), accepted, productType));
                } else {
                    List<BasePurchaseWrapper<Purchase>> paired = new ArrayList<>();
                    for (Purchase purchase : accepted) {
                        // This path needs a non-null payInfo. Only purchases containing its
                        // product are paired: with payInfo for gems_100, for example, a
                        // vip_monthly purchase is left out.
                        if (purchase.getProducts().contains(payInfo.getProductId())) {
                            paired.add(new GooglePurchaseWrapper(purchase, payInfo));
                        }
                    }
                    onRestored(paired);
                }
            }
        });
    }
}

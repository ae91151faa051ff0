/*
 * Base for one store's billing flow. init stores the callback proxy and the shared
 * BillingRepository; purchase and subscribe tag the order's productType (0 for one-time, 1 for
 * subscription) before the store's doPurchase. The store subclass supplies the consume, restore
 * and product-list steps, and gets validation from createValidateFlow, order caching from
 * saveCache, and report helpers built on BillingReporter.assembleBasicParams. The fields are set
 * only in init, so none of the other methods may run before it.
 */
package com.ixriza.sdk.billing.internal;

import android.app.Activity;
import android.content.Intent;

import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.billing.internal.repository.BillingRepository;
import com.ixriza.sdk.billing.model.PayInfo;

import java.util.List;
import java.util.Map;

/**
 * One store's billing flow. BillingManager creates it by reflection with no arguments, then calls
 * init.
 */
public abstract class BaseBillingFlow<T> {
    /**
     * Where results for the game go. It is set by init and passed on to the flows the subclass
     * builds.
     */
    protected PurchaseCallbackProxy purchaseCallback;
    protected BillingRepository billingRepository;

    public void init(Activity activity, PurchaseCallbackProxy callbackProxy) {
        this.purchaseCallback = callbackProxy;
        this.billingRepository = BillingRepository.getInstance();
    }

    /**
     * Whether a later BillingManager.init calls init again; otherwise it answers onInit(true).
     */
    public boolean allowReInit() {
        return false;
    }

    public boolean enableRestoreWhenBackground() {
        return true;
    }

    /**
     * For stores whose purchase page answers through the activity result; the others ignore it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void getSubscriptionStatus(String productId);

    public abstract void openSubsManagePage(Activity activity);

    public abstract void processReward();

    public abstract void requestProductList(List<String> productIds, IxriZaPayment.ProductCallback productCallback);

    public abstract void requestSubscriptionList(List<String> productIds, IxriZaPayment.ProductCallback productCallback);

    protected abstract void doPurchase(PayInfo payInfo);

    protected abstract BaseConsumeFlow<T> createConsumeFlow();

    protected abstract BaseRestoreFlow<T> createRestoreFlow(PayInfo payInfo, boolean doValidate);

    public void purchase(PayInfo payInfo) {
        // 0 marks a one-time product: GoogleConsumeFlow consumes it, and GoogleOrderFilter accepts
        // it whether or not it is acknowledged.
        payInfo.setProductType(0);
        doPurchase(payInfo);
    }

    public void subscribe(PayInfo payInfo) {
        // 1 marks a subscription, which is acknowledged rather than consumed, and which restores
        // skip once it is acknowledged.
        payInfo.setProductType(1);
        doPurchase(payInfo);
    }

    public void doRestoreTransaction() {
        // With no payInfo and doValidate true, each owned purchase is validated with the order it
        // is paired with from the cache.
        submitRestoreFlow(createRestoreFlow(null, true));
    }

    protected ValidateFlow<T> createValidateFlow(ValidateFlow.Listener<T> listener) {
        // The listener may be null, as BaseRestoreFlow passes it; ValidateFlow checks for null
        // before calling it.
        return new ValidateFlow<>(this, listener);
    }

    /**
     * Keeps the order until its purchase is validated, across restarts.
     */
    public void saveCache(BasePurchaseWrapper<T> purchaseWrapper) {
        // BaseConsumeFlow.onConsumed removes this entry by gameOrderSn, but only after a
        // successful consume.
        billingRepository.save(purchaseWrapper.getPayInfo());
    }

    protected void submitRestoreFlow(BaseRestoreFlow<T> restoreFlow) {
        // A store whose createRestoreFlow returns null skips the restore.
        if (restoreFlow != null) {
            restoreFlow.run();
        }
    }

    protected void reportProductNotFound(String productId, String code, String msg, BasePurchaseWrapper<T> purchaseWrapper) {
        Map<String, Object> params = BillingReporter.assembleBasicParams(purchaseWrapper, code, msg, false);
        // Replaces the order's productId with the one the store failed to find.
        params.put("productId", productId);
        BillingReporter.reportFatal("productNotFound", params);
    }

    protected void reportGetProductInfoResult(List<String> productIds, String code, String msg,
                                              BasePurchaseWrapper<T> purchaseWrapper, int isSubscribe, boolean success) {
        Map<String, Object> params = BillingReporter.assembleBasicParams(purchaseWrapper, code, msg, false);
        // The whole list goes in as one string, for example "[gems_100]".
        params.put("productIds", String.valueOf(productIds));
        params.put("isSubscribe", isSubscribe);
        params.put("success", success);
        BillingReporter.reportInfo("getProductInfo", params);
    }

    protected void reportPurchaseResult(String code, String msg, BasePurchaseWrapper<T> purchaseWrapper, boolean success) {
        Map<String, Object> params = BillingReporter.assembleBasicParams(purchaseWrapper, code, msg, true);
        params.put("success", success);
        BillingReporter.reportInfo("purchaseResult", params);
    }

    protected void reportPlatformError(String code, String msg, BasePurchaseWrapper<T> purchaseWrapper) {
        BillingReporter.reportFatal("platformError", BillingReporter.assembleBasicParams(purchaseWrapper, code, msg, true));
    }
}

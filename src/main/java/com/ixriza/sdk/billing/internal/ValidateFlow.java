/*
 * Sends paid purchases to the payment server through BillingApi.validatePurchase and, on success,
 * hands each one to the store's consume flow. Either outcome is logged through logBillingFlow and
 * passed to the optional listener. An order with no bizInfo is held back: a BizInfoCallback is
 * registered with BillingManager, the game is asked, and the send happens only when the answer
 * arrives. Each purchase is sent on its own, so the results of a batch may arrive in any order.
 */
package com.ixriza.sdk.billing.internal;

import android.text.TextUtils;

import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.internal.api.BillingApi;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;

import java.util.List;

import io.reactivex.Observable;

/**
 * Has the payment server validate each paid purchase. On success the purchase is consumed or
 * acknowledged; on failure it stays owned and its order cached, for a later restore.
 */
public class ValidateFlow<T> {
    /**
     * Sent with every validation request.
     */
    static final String PAY_SDK_VERSION = "1.0.0";

    public interface Listener<T> {
        void onValidated(BasePurchaseWrapper<T> purchaseWrapper, boolean success);
    }

    private final BaseBillingFlow<T> billingFlow;
    private final Listener<T> listener;

    ValidateFlow(BaseBillingFlow<T> billingFlow, Listener<T> listener) {
        this.billingFlow = billingFlow;
        this.listener = listener;
    }

    /**
     * Each purchase is sent with payInfo, the order being paid, or without one (a restore) with
     * the order it was paired with. An order with no bizInfo waits for the game's answer to
     * requestBizInfo.
     */
    public void validate(List<BasePurchaseWrapper<T>> purchaseWrappers, PayInfo payInfo, boolean isRestore) {
        // A null list is ignored; an empty one sends nothing.
        if (purchaseWrappers == null) {
            return;
        }
        for (final BasePurchaseWrapper<T> purchaseWrapper : purchaseWrappers) {
            // A restore passes null, so each wrapper's own order is used. A purchase passes the
            // paid order, which is then used for every wrapper.
            final PayInfo info = payInfo != null ? payInfo : purchaseWrapper.getPayInfo();
            final String step = isRestore ? "restoreValidate" : "validate";
            // TextUtils.isEmpty treats null and "" alike. The callback is registered before the
            // game is asked, so an answer given synchronously, as the example gives it, still
            // finds the callback.
            if (TextUtils.isEmpty(info.getBizInfo())) {
                BillingManager.getInstance().addBizInfoCallback(new BillingManager.BizInfoCallback() {
                    @Override
                    public void onBizInfoResponse(String bizInfo) {
                        // The answer is stored on the order, so a later validation of the same
                        // PayInfo does not ask again.
                        info.setBizInfo(bizInfo);
                        send(purchaseWrapper, info, step);
                    }
                });
                BillingManager.getInstance().requestBizInfo();
            } else {
                send(purchaseWrapper, info, step);
            }
        }
    }

    private void send(final BasePurchaseWrapper<T> purchaseWrapper, final PayInfo info, final String step) {
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return BillingApi.getInstance().validatePurchase(purchaseWrapper, info, PAY_SDK_VERSION, info.getProductType());
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String content) {
                BillingReporter.logBillingFlow(0, "", step, info.getGameOrderSn(), purchaseWrapper.getOrderId(), content);
                // Consumes only after the server accepts. The store's consume result, not this
                // one, decides whether the cached order is removed.
                billingFlow.createConsumeFlow().consume(purchaseWrapper, info);
                if (listener != null) {
                    listener.onValidated(purchaseWrapper, true);
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                // Keeps the base observer's failure handling before logging.
                super.onFailed(e);
                // Code -1 marks a failed request. The purchase is not consumed, so it stays owned
                // and a later restore can validate it again.
                BillingReporter.logBillingFlow(-1, String.valueOf(e), step, info.getGameOrderSn(), purchaseWrapper.getOrderId(), null);
                if (listener != null) {
                    listener.onValidated(purchaseWrapper, false);
                }
            }
        });
    }
}

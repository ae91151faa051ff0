/*
 * Builds parameter maps for billing events and sends them out. The report methods and
 * logBillingFlow write to IxriZaLogger under the module "payment", while reportKafka posts to the
 * report endpoint through BillingApi. assembleBasicParams is the common base: the PayInfo overload
 * gives the order fields, the wrapper overload adds the store's order id and purchase state, and
 * callers then add their own keys before reporting. reportFatal differs from reportInfo only by
 * the "fatal:" prefix on the event name.
 */
package com.ixriza.sdk.billing;

import com.ixriza.sdk.billing.internal.BasePurchaseWrapper;
import com.ixriza.sdk.billing.internal.api.BillingApi;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports billing events: to the log through IxriZaLogger, and, for reportKafka, to the report
 * endpoint through BillingApi.
 */
public class BillingReporter {
    private static final String MODULE = "payment";

    /**
     * reportKafka passes one that logs the event name through LogUtil.
     */
    public interface Callback {
        void onSuccess();
    }

    /**
     * The order's basic fields with the result code and message. withOrder adds the order's
     * amounts and business fields.
     */
    public static Map<String, Object> assembleBasicParams(PayInfo payInfo, String code, String msg, boolean withOrder) {
        // A new mutable map on each call, so callers may add or replace keys freely.
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("msg", msg);
        params.put("payChannel", payInfo.getPayChannel());
        params.put("productId", payInfo.getProductId());
        params.put("productType", payInfo.getProductType());
        params.put("gameOrderSn", payInfo.getGameOrderSn());
        // Without withOrder the amounts and bizInfo stay out. The product lookup reports in
        // BaseBillingFlow use that form.
        if (withOrder) {
            params.put("goodsId", payInfo.getGoodsId());
            params.put("goodsAmount", payInfo.getGoodsAmount());
            params.put("goodsCurrency", payInfo.getGoodsCurrency());
            params.put("paidAmount", payInfo.getPaidAmount());
            params.put("paidCurrency", payInfo.getPaidCurrency());
            params.put("bizInfo", payInfo.getBizInfo());
        }
        return params;
    }

    public static Map<String, Object> assembleBasicParams(BasePurchaseWrapper<?> wrapper, String code, String msg, boolean withOrder) {
        // The order fields come first, then the store's orderId and purchaseState. For a wrapper
        // with no purchase these are the wrapper's defaults, which GooglePurchaseWrapper gives as
        // "" and UNSPECIFIED_STATE.
        Map<String, Object> params = assembleBasicParams(wrapper.getPayInfo(), code, msg, withOrder);
        params.put("orderId", wrapper.getOrderId());
        params.put("purchaseState", wrapper.getPurchaseState());
        return params;
    }

    public static void reportFatal(String event, Map<String, Object> params) {
        IxriZaLogger.logInfo(MODULE, "fatal:" + event, params);
    }

    public static void reportInfo(String event, Map<String, Object> params) {
        IxriZaLogger.logInfo(MODULE, event, params);
    }

    public static void reportError(Throwable e) {
        IxriZaLogger.logError(MODULE, e);
    }

    /**
     * Each step of a purchase (validate, restoreValidate, consume, restore) logs through here.
     * extra carries the server's answer or a query summary.
     */
    public static void logBillingFlow(int code, String msg, String step, String gameOrderSn, String orderId, String extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("code", code);
        params.put("msg", msg);
        params.put("step", step);
        params.put("gameOrderSn", gameOrderSn);
        params.put("orderId", orderId);
        params.put("extra", extra);
        IxriZaLogger.logInfo(MODULE, "billingFlow", params);
    }

    public static void reportPrice(Map<String, String> prices, PayInfo payInfo) {
        // Logs code "0" with an empty message. The prices go in last, so a price key equal to an
        // order key replaces the order's value.
        Map<String, Object> params = assembleBasicParams(payInfo, "0", "", true);
        params.putAll(prices);
        IxriZaLogger.logInfo(MODULE, "price", params);
    }

    public static void reportCancelPay() {
        IxriZaLogger.logInfo(MODULE, "cancelPay", new HashMap<String, Object>());
    }

    public static void reportKafka(final String event, Map<String, ?> params, PayInfo payInfo) {
        // Copies params into a new Map<String, Object>, because the caller's map may have a
        // narrower value type than BillingApi takes.
        BillingApi.getInstance().reportEvent(event, new HashMap<String, Object>(params), payInfo, new Callback() {
            @Override
            public void onSuccess() {
                LogUtil.d("reported " + event);
            }
        });
    }
}

/*
 * Builds and sends the billing SDK's purchase-validation requests, billing event reports and
 * subscription queries. validatePurchase gathers purchase, PayInfo, account and app data into one
 * map, RequestBodyFactory signs and encrypts it, and one of three BillingApiService endpoints is
 * picked by order type. The Observable it returns is not subscribed here, so nothing is sent until
 * the caller subscribes. reportEvent and querySubscriptions hand a request generator and a result
 * observer to IxriZaHttp.execute, and results come back through the caller's callback. The static
 * URLs are read by BillingServiceFactory to choose a base URL and by ReviewUrlInterceptor to pick
 * the review host.
 */
package com.ixriza.sdk.billing.internal.api;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.billing.internal.BasePurchaseWrapper;
import com.ixriza.sdk.billing.internal.BillingManager;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.billing.model.SubscriptionInfo;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.http.interceptor.UserAgentInterceptor;
import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.NetworkAnalysisInterceptor;
import com.ixriza.sdk.core.http.SdkHttpUtil;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.report.base.KafkaReportHttpResultModel;
import com.ixriza.sdk.report.base.http.KafkaReportHttpResultObserver;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Single entry point for billing HTTP calls. Validation goes through one OkHttp client built here;
 * event reports use IxriZaHttp's shared service instead.
 */
public class BillingApi {

    /**
     * Last-resort base URL, used when neither SdkHttpUrlManager nor the SDK config gives a
     * "billing" URL and the environment is neither BETA nor DEBUG.
     */
    static String productionUrl = "https://iap.billing.example";
    static String debugUrl = "http://rechargedebug.billing.example";
    static String betaUrl = "http://iapdev.billing.example";
    /**
     * BillingServiceFactory never picks this as a base URL; ReviewUrlInterceptor takes only its
     * scheme and host to redirect requests while in review.
     */
    static String reviewUrl = "https://iapbeta.billing.example";

    /**
     * 默认20s超时
     */
    private static final long timeoutMillis = 20 * 1000;


    /**
     * Sent as the "platform" field of every validation body.
     */
    private static final String platformCode = "2";

    /**
     * Retrofit service bound to the client built in the constructor; validation and subscription
     * queries go through it, event reports do not.
     */
    private final BillingApiService apiService;

    /**
     * Throws when IxriZaCore has no Application yet, so the first getInstance() must come after SDK
     * init. If it throws, InstanceHolder stays uninitialised and every later getInstance() fails
     * with NoClassDefFoundError rather than retrying.
     */
    private BillingApi() {

        if (IxriZaCore.getApplication() == null) {
            throw new IllegalArgumentException("需要在SDK初始化完成后调用");
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        builder.readTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        builder.writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
        builder.addInterceptor(new UserAgentInterceptor());
        builder.addInterceptor(new NetworkAnalysisInterceptor());
        // Application interceptors run in the order added, so RetryInterceptor sits before
        // ReviewUrlInterceptor and each retry attempt passes through the review check again,
        // seeing the review state at that moment.
        builder.addInterceptor(new RetryInterceptor());
        builder.addInterceptor(new ReviewUrlInterceptor());

        apiService = BillingServiceFactory.createBillingService(builder.build());
    }

    /**
     * 单例
     */
    private static class InstanceHolder {
        /**
         * The JVM initialises this holder class on the first getInstance call, which makes
         * construction lazy and thread-safe without locking.
         */
        private final static BillingApi INSTANCE = new BillingApi();
    }

    public static BillingApi getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 订单上报验证
     * @param purchase          SDK内部订单实例
     * @param payInfo           支付信息
     * @param paySdkVersion     支付sdk版本
     * @param type              订单类型 0-表示一次性产品，其他-表示订阅类型
     */
    public <T> Observable<SdkHttpResult> validatePurchase(final BasePurchaseWrapper<T> purchase, PayInfo payInfo, String paySdkVersion, int type) {
        Map<String, Object> jsonBody = new HashMap<>();
        PayInfo info = payInfo;
        // A null PayInfo is replaced so the getters below can be called without null checks.
        if (info == null) {
            info = PayInfo.empty();
        }
        // This compares references: the pay channel is copied from the purchase only when info is
        // the very object that PayInfo.empty() returns here.
        if (info == PayInfo.empty()) {
            info.setPayChannel(purchase.getPayChannel());
        }

        // String fields go through emptyIfNull so a null value is sent as "" instead of being left
        // out; numeric fields such as goodsId and goodsQuantity are put as they are.
        jsonBody.put("transactionSn", emptyIfNull(purchase.getOrderId()));
        jsonBody.put("gameOrderSn", emptyIfNull(info.getGameOrderSn()));
        jsonBody.put("goodsId", info.getGoodsId());
        // 如果不传，默认值USD
        jsonBody.put("goodsCurrency", valueOrDefault(info.getGoodsCurrency(), "USD"));
        jsonBody.put("goodsQuantity", info.getGoodsQuantity());
        jsonBody.put("goodsAmount",  emptyIfNull(info.getGoodsAmount()));
        jsonBody.put("productId", emptyIfNull(purchase.getProductId()));
        jsonBody.put("productIds", emptyIfNull(purchase.getProductIds().toString()));
        jsonBody.put("productQuantity", info.getProductQuantity());
        jsonBody.put("paidAmount", emptyIfNull(info.getPaidAmount()));
        jsonBody.put("paidCurrency", valueOrDefault(info.getPaidCurrency(), "USD"));
        jsonBody.put("orderCreated", info.getOrderCreated());
        // The pay channel in the body always comes from the purchase, not from info.
        jsonBody.put("payChannel", purchase.getPayChannel());
        jsonBody.put("bizInfo", emptyIfNull(info.getBizInfo()));
        jsonBody.put("curUser", emptyIfNull(info.getCurUser()));
        jsonBody.put("extensionInfo", emptyIfNull(info.getExtensionInfo()));
        // receiptData holds a JSON string nested inside the body, not a JSON object.
        jsonBody.put("receiptData", buildReceiptPayload(purchase.getReceiptData(), purchase.getSignature()));
        jsonBody.put("platform", platformCode);
        jsonBody.put("userId", emptyIfNull(AccountProvider.getUserId()));
        jsonBody.put("gameVersion", emptyIfNull(IxriZaCore.getGameVersion()));
        jsonBody.put("shopVersion", emptyIfNull(IxriZaCore.getAppVersion()));
        jsonBody.put("paySdkVersion", emptyIfNull(paySdkVersion));
        jsonBody.put("sdkVersion", emptyIfNull(IxriZaCore.getSdkVersion()));
        jsonBody.put("shopChannel", BillingManager.getInstance().getChannel());
        jsonBody.put("packageName", emptyIfNull(AppUtil.getPackageName(IxriZaCore.getApplicationContext())));

        jsonBody.put("deviceId", emptyIfNull(IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdIdSync()));

        // Type 0 is a one-time product and splits again into reward and normal orders; any other
        // value is treated as a subscription.
        if (type == 0) {
            // 一次性产品
            if (purchase.isRewardOrder()) {
                // 激励视频订单
                return apiService.requestValidateForReward(RequestBodyFactory.buildRequestBody(jsonBody));
            } else {
                return apiService.requestValidate(RequestBodyFactory.buildRequestBody(jsonBody));
            }
        } else {
            // 订阅类型
            jsonBody.put("originalTransactionSn", emptyIfNull(purchase.getOrderId()));
            // Subscriptions also send the order id as originalTransactionSn and a fixed
            // subscriptionType of 1.
            jsonBody.put("subscriptionType", 1);
            // pricingList is serialised to a JSON string first; a null or empty result is sent as
            // "".
            jsonBody.put("pricingList", emptyIfNull(GsonUtil.toJsonStr(info.getPricingList())));

            return apiService.requestValidateForSubs(RequestBodyFactory.buildRequestBody(jsonBody));
        }
    }

    /**
     * Returns the default for null or "": an empty currency gives "USD", while "EUR" stays "EUR".
     */
    private String valueOrDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * Turns null into "" and returns any other value unchanged, so the request map never holds a
     * null string.
     */
    private String emptyIfNull(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * 构造支付参数json
     * @param receiptData 支付参数
     * @param signature 签名
     * @return 构造支付参数Json str
     */
    private String buildReceiptPayload(String receiptData, String signature) {

        Map<String, Object> jsonMap = new HashMap<>();
        if (!TextUtils.isEmpty(receiptData)) {
            // The receipt is Base64-encoded with NO_WRAP so the string has no line breaks;
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            jsonMap.put("order", Base64.encodeToString(receiptData.getBytes(), Base64.NO_WRAP));
        } else {
            jsonMap.put("order", "");
        }

        if (!TextUtils.isEmpty(signature)) {
            // The signature is passed raw, unlike the receipt.
            jsonMap.put("signature", signature);
        } else {
            jsonMap.put("signature", "");
        }

        // Both keys are always present, with "" standing in for a missing receipt or signature.
        return SdkHttpUtil.mapToJsonStr(jsonMap);
    }


    /**
     * 上报事件
     * @param eventName 事件名
     * @param payload 负载
     * @param payInfo 支付信息
     * @param callback 上报回调
     */
    public void reportEvent(String eventName, Map<String, Object> payload, PayInfo payInfo, final BillingReporter.Callback callback) {
        IxriZaHttp.execute(
                new IAsyncObservableGenerator<KafkaReportHttpResultModel>() {
                    @Override
                    public Observable<KafkaReportHttpResultModel> generateObservable() {
                        // The generator runs inside IxriZaHttp.execute, so the report service and
                        // body are built only when the request is started; the topic is always
                        // "sdk_pay".
                        return BillingServiceFactory.createReportService().reportToKafka(
                                RequestBodyFactory.buildKafkaReportBody(
                                        //当前固定值
                                        "sdk_pay",
                                        eventName,
                                        payload, payInfo)
                        );
                    }
                },
                new KafkaReportHttpResultObserver(false) {
                    @Override
                    protected void onSuccess(String content) throws Exception {
                        // The callback may be null and is called only from onSuccess.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }
        );
    }

    /**
     * 查询当前订阅或者恢复订阅
     * @param skuList   skuId列表
     * @param payChannel 支付通道
     * @param callback    回调
     */
    @Deprecated
    public void querySubscriptions(List<String> skuList, int payChannel, final IxriZaPayment.SubscriptionsCallback callback) {

        // Capacity 5 with load factor 1 holds the four entries below without resizing.
        final Map<String, Object> params = new HashMap<>(5,1);
        params.put("userId", emptyIfNull(AccountProvider.getUserId()));
        params.put("gameUid", emptyIfNull(IxriZaCore.getGamePlayerId()));
        params.put("productId", skuList);
        params.put("payChannel",payChannel);

        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // Uses the same signed and encrypted body format as validation.
                return apiService.querySubs(RequestBodyFactory.buildRequestBody(params));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            protected void onSuccess(String content) throws Exception {

                try {
                    Gson gson = new Gson();
                    // The response content must be a JSON array of SubscriptionInfo objects.
                    List<SubscriptionInfo> list = gson.fromJson(content,new TypeToken<List<SubscriptionInfo>>(){}.getType());
                    if (callback != null) callback.onSubscribedList(true, list);

                } catch (Exception ex) {
                    // A parse failure reports false with a null list, the same as a failed
                    // request.
                    ex.printStackTrace();
                    callback.onSubscribedList(false,null);
                }
            }

            @Override
            protected void onFailed(Throwable e) {
                // Network or server failures report false with a null list.
                callback.onSubscribedList(false,null);
            }
        });
    }

}

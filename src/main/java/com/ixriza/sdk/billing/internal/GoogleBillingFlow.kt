/*
 * Runs Google Play one-time and subscription purchases for the SDK. init connects the
 * BillingClient and reconnects after disconnects. Product queries fill two in-memory
 * ProductDetails caches, and doPurchase takes a product from the cache or a fresh query before
 * launchPay opens the Play purchase flow. The outcome arrives in onPurchasesUpdated, which maps
 * the Play response code to a numeric result on purchaseCallback, sends finished purchases to a
 * validate flow, and falls back to a restore flow when no purchase is tracked or the item is
 * already owned. currentPayInfo links a launch to its result: doPurchase sets it and
 * onPurchasesUpdated clears it, so only one purchase is tracked at a time.
 */
package com.ixriza.sdk.billing.internal

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.ixriza.sdk.billing.BillingReporter
import com.ixriza.sdk.billing.IxriZaPayment
import com.ixriza.sdk.billing.internal.google.GoogleBillingSetup
import com.ixriza.sdk.billing.internal.google.GoogleConsumeFlow
import com.ixriza.sdk.billing.internal.google.GoogleOrderFilter
import com.ixriza.sdk.billing.internal.google.GoogleRestoreFlow
import com.ixriza.sdk.billing.internal.google.ResponseCodeMapper
import com.ixriza.sdk.billing.internal.util.CryptUtil
import com.ixriza.sdk.billing.model.PayInfo
import com.ixriza.sdk.billing.model.ProductInfo
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.util.GsonUtil
import java.lang.ref.WeakReference
import java.util.Locale

class GoogleBillingFlow : BaseBillingFlow<Purchase>(), PurchasesUpdatedListener {

    /**
     * Built on first access with whatever getActivity returns at that moment, with this class as
     * the purchase listener. init sets activityRef before it touches billingClient, so a normal
     * start builds the client from the init activity rather than the IxriZaCore fallback.
     */
    private val billingClient by lazy {
        BillingClient.newBuilder(getActivity()).enablePendingPurchases().setListener(this).build()
    }
    /**
     * Cache of one-time (INAPP) product details, searched by querySkuDetailFromLocalCache. Init
     * queries replace it and purchase-time queries append to it, so one product id can appear more
     * than once; the earliest entry is the one found.
     */
    private var onetimeProductDetails: MutableList<ProductDetails> = mutableListOf()
    /**
     * Same role as onetimeProductDetails, for SUBS products.
     */
    private var subsProductDetails: MutableList<ProductDetails> = mutableListOf()

    /**
     * Scales the reconnect delay in stateListener: it goes up by one on each disconnect, to at
     * most 3, and down by one on each successful setup.
     */
    private var connectionRetryCount = 0
    @Volatile
    private var isConnected = false

    /**
     * The purchase now in progress. onPurchasesUpdated and the ProxyBillingActivity destroy hook
     * read it, so it must be set before launchBillingFlow and it is nulled once a result has been
     * handled.
     */
    private var currentPayInfo: PayInfo? = null

    /**
     * Weak, so the billing flow does not keep a destroyed game activity alive; launchPay launches
     * nothing once it has been cleared.
     */
    private var activityRef: WeakReference<Activity>? = null

    /**
     * Builds one Product entry per id, all with the same productType, so a single query cannot mix
     * INAPP and SUBS ids.
     */
    private fun assembleQueryProductDetailsParams(
        productIdList: List<String>,
        productType: String
    ): QueryProductDetailsParams {
        val productList = mutableListOf<Product>()
        productList.addAll(productIdList.map {
            Product.newBuilder()
                .setProductId(it).setProductType(productType).build()
        })
        return QueryProductDetailsParams.newBuilder().setProductList(productList).build()
    }

    /**
     * The consume flow gets the same lazily built billingClient as purchases and restores, so all
     * Play calls go through one connection.
     */
    override fun createConsumeFlow(): BaseConsumeFlow<Purchase>? {
        return GoogleConsumeFlow(this, billingClient)
    }

    /**
     * Every restore flow built here gets a GoogleOrderFilter before it is returned.
     */
    override fun createRestoreFlow(
        payInfo: PayInfo?,
        doValidate: Boolean
    ): BaseRestoreFlow<Purchase>? {
        val restoreFlow = GoogleRestoreFlow(this, payInfo, doValidate, billingClient)
        restoreFlow.addOrderFilter(GoogleOrderFilter())
        return restoreFlow
    }

    /**
     * Turns PayInfo.productType into a Play product type: 0 means INAPP and any other value means
     * SUBS. The product is taken from the local cache first. On a miss it is queried with
     * queryTime 1, which gives the query two tries before failing (see querySkuDetailsAsync).
     */
    override fun doPurchase(payInfo: PayInfo) {
        currentPayInfo = payInfo

        val skuType = if (payInfo.productType == 0) {
            BillingClient.ProductType.INAPP
        } else {
            BillingClient.ProductType.SUBS
        }
        // Gathers the steps taken into one trace string, which is sent with the logBillingFlow
        // "query" event.
        val buff =
            StringBuilder().append("开始支付").append("--").append("商品类型：").append(skuType)
        val productId = payInfo.productId
        val productDetails = querySkuDetailFromLocalCache(productId, skuType)
        buff.append("--").append("查询商品详情")
        if (productDetails == null) {
            buff.append("--").append("内存缓存未命中")
            // isInit is false, so a successful result is appended to the cache rather than
            // replacing it; that lets the re-read from the cache below find the product.
            querySkuDetailsAsync(listOf(payInfo.productId), skuType, { result, _ ->
                if (result) {
                    buff.append("--").append("查询商品成功")
                    BillingReporter.logBillingFlow(
                        BillingClient.BillingResponseCode.OK,
                        "",
                        "query",
                        payInfo.gameOrderSn,
                        "",
                        buff.toString()
                    )

                    // Re-reads from the cache because the query callback returns converted
                    // ProductInfo, while launchPay needs the raw ProductDetails. If the product is
                    // still not found, nothing is launched and no callback is sent from here.
                    val productDetails = querySkuDetailFromLocalCache(payInfo.productId, skuType)
                    if (productDetails != null) {
                        launchPay(productDetails, payInfo)
                    }
                } else {
                    buff.append("--").append("查询商品失败")
                    BillingReporter.logBillingFlow(
                        -1,
                        "",
                        "query",
                        payInfo.gameOrderSn,
                        "",
                        buff.toString()
                    )
                    // Result code 1 is the same code onPurchasesUpdated sends for
                    // ITEM_UNAVAILABLE.
                    purchaseCallback?.onComplete(
                        payInfo,
                        1
                    )
                }
            }, 1, isInit = false, payInfo = payInfo)
        } else {
            buff.append("--").append("内存缓存命中")
            BillingReporter.logBillingFlow(
                -1,
                "",
                "query",
                payInfo.gameOrderSn,
                "",
                buff.toString()
            )

            launchPay(productDetails, payInfo)
        }
    }

    /**
     * Fills price fields on payInfo and reports prices, then builds BillingFlowParams and
     * launches. The invalid-id checks only report; the launch goes ahead with blank ids.
     */
    private fun launchPay(productDetail: ProductDetails, payInfo: PayInfo) {
        fillPayInfo(payInfo, productDetail)
        reportPrice(productDetail, payInfo)

        // The account id sent to Play is the colon-joined zoneId, serverId, gameUid, roleId,
        // goodsId and goodsAmount, passed through CryptUtil.xorEncryptWithBase64. An empty result
        // is reported and replaced by "" in the params.
        val userInfoEncryptStr = CryptUtil.xorEncryptWithBase64(
            "${payInfo.zoneId}$SEPARATOR${payInfo.serverId}$SEPARATOR${payInfo.gameUid}" +
                    "$SEPARATOR${payInfo.roleId}$SEPARATOR${payInfo.goodsId}$SEPARATOR${payInfo.goodsAmount}",
            64
        )
        if (TextUtils.isEmpty(userInfoEncryptStr)) {
            reportDeveloperPayload(null, payInfo, null, "AccountId为空")
        }

        // Order numbers that are null, empty or longer than 64 characters are reported here and
        // sent as a blank profile id below; for example, a 65-character order number becomes "".
        if (payInfo.gameOrderSn.isNullOrEmpty() || payInfo.gameOrderSn!!.length > 64) {
            reportDeveloperPayload(null, payInfo, null, "无效的游戏订单号")
        }
        val builder = BillingFlowParams.newBuilder().setIsOfferPersonalized(true)
            .setObfuscatedAccountId(userInfoEncryptStr ?: "")
            .setObfuscatedProfileId(
                if (payInfo.gameOrderSn.isNullOrEmpty() || payInfo.gameOrderSn!!.length > 64) {
                    ""
                } else {
                    payInfo.gameOrderSn
                }
            )
        // One-time products need only the details; subscriptions also need an offer token, and the
        // first offer's token is used.
        val productDetailsParamsList = if (productDetail.productType == ProductType.INAPP) {
            listOf(
                ProductDetailsParams.newBuilder().setProductDetails(productDetail).build()
            )
        } else {
            var offerToken = ""
            val subsOfferDetailsList = productDetail.subscriptionOfferDetails
            if (subsOfferDetailsList != null) {
                offerToken = subsOfferDetailsList.firstOrNull()?.offerToken ?: ""
            }
            // An empty token is reported as product-not-found, but the params are still built with
            // it and the launch is still attempted.
            if (offerToken.isEmpty()) {
                reportProductNotFound(
                    productDetail.productId, "", "订阅商品offerToken为空",
                    GooglePurchaseWrapper.factory.wrap(payInfo)
                )
            }
            listOf(
                ProductDetailsParams.newBuilder().setProductDetails(productDetail)
                    .setOfferToken(offerToken).build()
            )
        }
        val billingFlowParams =
            builder.setProductDetailsParamsList(productDetailsParamsList)
                .build()
        // The pending order is cached before the Play sheet opens, so it is already stored when
        // onPurchasesUpdated or a later restore runs. The launch response code is only logged
        // here; the purchase result itself arrives through onPurchasesUpdated.
        activityRef?.get()?.let {
            saveCache(GooglePurchaseWrapper.factory.wrap(payInfo))
            val billingResult = billingClient.launchBillingFlow(it, billingFlowParams)
            reportDeveloperPayload(
                billingFlowParams,
                payInfo,
                null,
                "拉起支付:${billingResult.responseCode}"
            )
        }
    }

    /**
     * Order matters: activityRef must be set before billingClient is first used so the lazy
     * builder picks up this activity. startConnection reports back through stateListener, which
     * fires purchaseCallback.onInit.
     */
    override fun init(activity: Activity, callbackProxy: PurchaseCallbackProxy) {
        super.init(activity, callbackProxy)
        GoogleBillingSetup.setup(activity)
        activityRef = WeakReference(activity)
        billingClient.startConnection(stateListener)

        // The only lifecycle event acted on is the destruction of Play's ProxyBillingActivity, the
        // screen that hosts the purchase sheet. It then reports and sends result 1000 with
        // currentPayInfo, which is already null if onPurchasesUpdated has handled the result
        // first.
        activity.application.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                if (ProxyBillingActivity::class.java.name == activity.javaClass.name) {
                    BillingReporter.reportInfo(
                        "onActivityDestroyed",
                        BillingReporter.assembleBasicParams(
                            GooglePurchaseWrapper.factory.wrap(currentPayInfo),
                            "1000", "", true
                        )
                    )
                    purchaseCallback?.onComplete(
                        currentPayInfo,
                        1000
                    )
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

        })
    }

    /**
     * Opens the Play subscriptions page with ACTION_VIEW; any exception, such as no app being able
     * to handle the intent, is only printed.
     */
    override fun openSubsManagePage(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only logs, and only when GoogleBillingSetup reports billing as enabled.
     */
    override fun processReward() {
        if (GoogleBillingSetup.isEnabled()) {
            LogUtil.e("处理奖励")
        }
    }

    override fun getSubscriptionStatus(productId: String) {

    }

    /**
     * isInit true makes a successful query replace the one-time cache; queryTime 0 allows three
     * tries before the callback gets false.
     */
    override fun requestProductList(
        productIds: MutableList<String>,
        productCallback: IxriZaPayment.ProductCallback
    ) {
        querySkuDetailsAsync(
            productIds, BillingClient.ProductType.INAPP,
            productCallback, 0, true, null
        )
    }

    /**
     * Same as requestProductList, but fills and replaces the subscription cache.
     */
    override fun requestSubscriptionList(
        productIds: MutableList<String>,
        productCallback: IxriZaPayment.ProductCallback
    ) {
        querySkuDetailsAsync(
            productIds, BillingClient.ProductType.SUBS,
            productCallback, 0, true, payInfo = null
        )
    }

    /**
     * Any type other than INAPP is looked up in the subscription cache. A miss returns null and
     * starts a network query in doPurchase.
     */
    private fun querySkuDetailFromLocalCache(
        productId: String,
        productType: String
    ): ProductDetails? {
        return if (TextUtils.equals(productType, ProductType.INAPP)) {
            onetimeProductDetails.firstOrNull { productId == it.productId }
        } else {
            subsProductDetails.firstOrNull { productId == it.productId }
        }
    }

    /**
     * Play result listener for launchBillingFlow. Every path ends with currentPayInfo cleared,
     * either at the end or by the early return when no purchaseCallback is set.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        LogUtil.e("onPurchasesUpdated${billingResult.responseCode}", Thread.currentThread().name)

        // Reports each returned purchase, or the tracked order when Play returns none, before any
        // branching, so failed and cancelled results are reported too.
        logBillingResult(billingResult, currentPayInfo, purchases)

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // If any purchase is PENDING, the caller gets 11 and only the non-pending
                // purchases in the same batch are validated. Pending purchases stay unvalidated
                // until a later update or restore.
                if (hasPendingOrders(purchases)) {
                    purchaseCallback?.onComplete(
                        currentPayInfo,
                        11
                    )
                    currentPayInfo?.let {
                        val purchaseWrappers =
                            GooglePurchaseWrapper.factory.wrap(
                                billingRepository,
                                purchases,
                                it.productType
                            )
                        reportPurchaseResult(billingResult.responseCode, purchaseWrappers)

                        //校验返回结果中非待处理的订单
                        val notPendingPurchases = purchases?.filterTo(ArrayList()) { purchase ->
                            purchase.purchaseState != Purchase.PurchaseState.PENDING }
                        val notPendingWrappers =
                            GooglePurchaseWrapper.factory.wrap(
                                billingRepository,
                                notPendingPurchases,
                                it.productType
                            )
                        createValidateFlow(null).validate(notPendingWrappers, it, false)
                        currentPayInfo = null
                    }
                } else {
                    // With no tracked purchase the update did not come from this launch, so a
                    // restore is run instead of validation.
                    purchaseCallback?.onComplete(currentPayInfo, 0)
                    //支付成功，校验
                    currentPayInfo?.let {
                        val purchaseWrappers =
                            GooglePurchaseWrapper.factory.wrap(
                                billingRepository,
                                purchases,
                                it.productType
                            )
                        reportPurchaseResult(billingResult.responseCode, purchaseWrappers)
                        createValidateFlow(null).validate(purchaseWrappers, it, false)
                        currentPayInfo = null
                    } ?: doRestoreTransaction()
                }
            }
            else -> {
                if (null == purchaseCallback) {
                    currentPayInfo = null
                    return
                }

                // User cancellation skips the platform-error report; every other failure code is
                // reported once per returned purchase, or once for the tracked order when wrapping
                // gives null.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                    currentPayInfo?.let { payInfo ->
                        val purchaseWrappers =
                            GooglePurchaseWrapper.factory.wrap(
                                billingRepository,
                                purchases,
                                payInfo.productType
                            )
                        reportPurchaseResult(billingResult.responseCode, purchaseWrappers)

                        purchaseWrappers?.forEach { purchaseWrapper ->
                            reportPlatformError(
                                billingResult.responseCode.toString(),
                                billingResult.debugMessage,
                                purchaseWrapper
                            )
                        } ?: GooglePurchaseWrapper.factory.wrap(payInfo).let { purchaseWrapper ->
                            reportPlatformError(
                                billingResult.responseCode.toString(),
                                billingResult.debugMessage,
                                purchaseWrapper
                            )
                        }
                    }
                }


                // Maps Play codes to SDK result codes: USER_CANCELED 2, BILLING_UNAVAILABLE 7,
                // SERVICE_UNAVAILABLE and NETWORK_ERROR 6, ITEM_UNAVAILABLE 1, DEVELOPER_ERROR 3,
                // ERROR and unlisted codes 5, FEATURE_NOT_SUPPORTED 4.
                when (billingResult.responseCode) {
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            2
                        )
                        // The cancel event is reported only for one-time products (productType 0).
                        if (currentPayInfo?.productType == 0) {
                            BillingReporter.reportCancelPay()
                        }
                    }
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            7
                        )
                    }
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                    BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            6
                        )
                    }
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            1
                        )
                    }
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            3
                        )
                    }
                    BillingClient.BillingResponseCode.ERROR -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            5
                        )
                    }
                    // For a tracked order a restore flow is run to pick up the owned purchase, and
                    // only one-time products also get result 10; a subscription gets no callback
                    // from this branch. With no tracked order the result is 8.
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        currentPayInfo?.let {
                            submitRestoreFlow(createRestoreFlow(it, false))
                            if (it.productType == 0) {
                                purchaseCallback?.onComplete(
                                    currentPayInfo,
                                    10
                                )
                            }
                        } ?: purchaseCallback?.onComplete(
                            currentPayInfo,
                            8
                        )
                    }
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            4
                        )
                    }
                    else -> {
                        purchaseCallback?.onComplete(
                            currentPayInfo,
                            5
                        )
                    }
                }
            }
        }
        currentPayInfo = null
    }

    private fun reportDeveloperPayload(
        billingFlowParams: BillingFlowParams?,
        payInfo: PayInfo?,
        purchase: Purchase?,
        prefix: String
    ) {
        try {
            val paramsStr = StringBuilder(prefix)
            var obfuscatedAccountId: String? = ""
            var obfuscatedProfileId: String? = ""
            if (billingFlowParams != null) {
                obfuscatedAccountId = billingFlowParams.zzc()
                obfuscatedProfileId = billingFlowParams.zzd()
            } else {
                purchase?.accountIdentifiers?.let {
                    obfuscatedAccountId = it.obfuscatedAccountId
                    obfuscatedProfileId = it.obfuscatedProfileId
                }
            }
            paramsStr.append(obfuscatedAccountId).append("|").append(obfuscatedProfileId)

            BillingReporter.logBillingFlow(
                BillingClient.BillingResponseCode.OK,
                "",
                "payload",
                if (payInfo == null) "" else payInfo.gameOrderSn,
                purchase?.orderId ?: "",
                paramsStr.toString()
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * One-time products send one price map, which is empty when there are no offer details.
     * Subscriptions send one map per pricing phase across all offers; for example, 2 offers with 2
     * phases each give 4 reports.
     */
    private fun reportPrice(productDetail: ProductDetails, payInfo: PayInfo) {
        if (productDetail.productType == BillingClient.ProductType.INAPP) {
            val priceMap = HashMap<String, String>(6)
            productDetail.oneTimePurchaseOfferDetails?.let {
                priceMap["getIntroductoryPrice"] = ""
                priceMap["getOriginalPrice"] = ""
                priceMap["getOriginalPriceAmountMicros"] = it.priceAmountMicros.toString()
                priceMap["getPrice"] = it.formattedPrice
            }
            BillingReporter.reportPrice(priceMap, payInfo)
        } else {
            productDetail.subscriptionOfferDetails?.forEach { subsDetails ->
                subsDetails.pricingPhases.pricingPhaseList.forEach {
                    val priceMap = HashMap<String, String>(6)
                    priceMap["getIntroductoryPrice"] = ""
                    priceMap["getOriginalPrice"] = ""
                    priceMap["getOriginalPriceAmountMicros"] = it.priceAmountMicros.toString()
                    priceMap["getPrice"] = it.formattedPrice
                    BillingReporter.reportPrice(priceMap, payInfo)
                }
            }
        }
    }

    /**
     * For each wrapper, sends a "channelpayresult" Kafka event with the order, product and
     * amounts, then logs its account ids as a payload. A null list sends nothing.
     */
    private fun reportPurchaseResult(
        responseCode: Int,
        purchaseWrappers: List<BasePurchaseWrapper<Purchase>>?
    ) {
        purchaseWrappers?.forEach { purchaseWrapper ->
            BillingReporter.reportKafka(
                "channelpayresult",
                mutableMapOf(
                    "paychannel" to purchaseWrapper.payChannel,
                    "gameorderid" to purchaseWrapper.payInfo.gameOrderSn,
                    "transactionsn" to purchaseWrapper.orderId,
                    "goodid" to purchaseWrapper.payInfo.goodsId,
                    "goodamount" to purchaseWrapper.payInfo.goodsAmount,
                    "productid" to purchaseWrapper.payInfo.productId,
                    "paidamount" to purchaseWrapper.payInfo.paidAmount,
                    "purchasestate" to purchaseWrapper.purchaseState,
                    "result" to ResponseCodeMapper.toResult(responseCode)
                ),
                purchaseWrapper.payInfo
            )
            reportDeveloperPayload(null, purchaseWrapper.payInfo, purchaseWrapper.purchase, "支付回调")
        }
    }

    /**
     * Maps Play details to SDK ProductInfo. Entries without usable offer details are skipped, so
     * the result can be shorter than the input. The amount is micros / 1,000,000 formatted with
     * two decimals in the ENGLISH locale; for example, 1990000 becomes "1.99" whatever the device
     * locale.
     */
    private fun convert(details: List<ProductDetails>?): List<ProductInfo>? {
        if (null == details) return null
        return ArrayList<ProductInfo>(details.size).also { result ->
            for (detail in details) {
                if (detail.productType == ProductType.INAPP) {
                    detail.oneTimePurchaseOfferDetails?.also {
                        val microsPerUnit = 1000000.0
                        result.add(
                            ProductInfo(
                                it.priceCurrencyCode,
                                it.formattedPrice,
                                String.format(
                                    Locale.ENGLISH,
                                    "%.2f",
                                    it.priceAmountMicros / microsPerUnit
                                ),
                                detail.productId,
                                detail.title,
                                0
                            )
                        )
                    }
                } else {
                    // For subscriptions only the last offer's last pricing phase is shown, and the
                    // entry is marked with type 1 (one-time products use 0).
                    detail.subscriptionOfferDetails?.lastOrNull()?.also {
                        it.pricingPhases.pricingPhaseList.lastOrNull()?.also {
                            val microsPerUnit = 1000000.0
                            result.add(
                                ProductInfo(
                                    it.priceCurrencyCode,
                                    it.formattedPrice,
                                    String.format(
                                        Locale.ENGLISH,
                                        "%.2f",
                                        it.priceAmountMicros / microsPerUnit
                                    ),
                                    detail.productId,
                                    detail.title,
                                    1
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Queries Play and, on an OK result with a non-empty list, updates the matching cache
     * (replacing it when isInit, appending otherwise) before returning the converted list. An OK
     * result that is empty counts as a failure. A failure retries at once with queryTime + 1 until
     * queryTime exceeds 1, so a start at 0 makes three attempts and a start at 1 makes two; only
     * the final failure is reported and returns false.
     */
    private fun querySkuDetailsAsync(
        productIdList: List<String>, @BillingClient.ProductType skuType: String,
        productCallback: IxriZaPayment.ProductCallback, queryTime: Int,
        isInit: Boolean, payInfo: PayInfo?
    ) {
        val params = assembleQueryProductDetailsParams(productIdList, skuType)
        billingClient.queryProductDetailsAsync(
            params
        ) { billingResult, result ->
            val isSubscribe = if (BillingClient.ProductType.INAPP != skuType) 1 else 0

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && result.isNotEmpty()
            ) {
                reportGetProductInfoResult(
                    productIdList,
                    BillingClient.BillingResponseCode.OK.toString(),
                    "",
                    GooglePurchaseWrapper.factory.wrap(),
                    isSubscribe,
                    true
                )
                if (isInit) {
                    if (TextUtils.equals(skuType, ProductType.INAPP)) {
                        this.onetimeProductDetails.clear()
                        this.onetimeProductDetails.addAll(result)
                    } else {
                        this.subsProductDetails.clear()
                        this.subsProductDetails.addAll(result)
                    }
                } else {
                    if (TextUtils.equals(skuType, ProductType.INAPP)) {
                        this.onetimeProductDetails.addAll(result)
                    } else {
                        this.subsProductDetails.addAll(result)
                    }
                }
                productCallback.onComplete(true, convert(result))
            } else {
                if (queryTime > 1) {
                    //商品不存在，查询超过1次，上报数据
                    payInfo?.let {
                        reportProductNotFound(
                            it.productId,
                            "",
                            "",
                            GooglePurchaseWrapper.factory.wrap(it)
                        )
                    }
                    reportGetProductInfoResult(
                        productIdList,
                        billingResult.responseCode.toString(),
                        billingResult.debugMessage,
                        GooglePurchaseWrapper.factory.wrap(),
                        isSubscribe,
                        false
                    )
                    productCallback.onComplete(false, null)
                } else
                    querySkuDetailsAsync(
                        productIdList,
                        skuType,
                        productCallback,
                        queryTime + 1,
                        isInit,
                        payInfo
                    )
            }
        }
    }

    /**
     * True only when the list is non-null and has at least one PENDING purchase.
     */
    private fun hasPendingOrders(purchases: List<Purchase>?): Boolean {
        return purchases?.any { it.purchaseState == Purchase.PurchaseState.PENDING } == true
    }

    /**
     * For one-time products paidAmount is micros / 1,000,000 as a Double string, so 1990000
     * becomes "1.99" and 5000000 becomes "5.0". For subscriptions each pricing phase of every
     * offer is stored as JSON in pricingList, and the paid amount is not set here.
     */
    private fun fillPayInfo(payInfo: PayInfo, productDetail: ProductDetails) {
        if (productDetail.productType == BillingClient.ProductType.INAPP) {
            productDetail.oneTimePurchaseOfferDetails?.run {

                val microsPerUnit = 1000000.0
                payInfo.paidAmount = (this.priceAmountMicros / microsPerUnit).toString()
                payInfo.paidCurrency = this.priceCurrencyCode
            }
        } else {
            val subsDetailsList = productDetail.subscriptionOfferDetails

            val pricingList = if (null == subsDetailsList) mutableListOf<ProductDetails.PricingPhase>()
            else mutableListOf<ProductDetails.PricingPhase>().also {
                subsDetailsList.forEach { subsDetails ->
                    it.addAll(subsDetails.pricingPhases.pricingPhaseList)
                }
            }
            payInfo.pricingList = ArrayList<String>(pricingList.size).also {
                pricingList.forEach { pricing ->
                    it.add(GsonUtil.toJsonStr(pricing))
                }
            }
        }
    }

    private fun logBillingResult(
        billingResult: BillingResult,
        currentPayInfo: PayInfo?,
        purchases: List<Purchase>?
    ) {
        // Sends one result report per wrapped purchase, with a flag that is true only for OK. When
        // wrapping gives null, one report is sent for the tracked order; with no tracked order
        // nothing is sent.
        currentPayInfo?.let { payInfo ->
            GooglePurchaseWrapper.factory.wrap(billingRepository, purchases, payInfo.productType)
                ?.let { list ->
                    for (purchaseWrapper in list) {
                        reportPurchaseResult(
                            billingResult.responseCode.toString(),
                            billingResult.debugMessage,
                            purchaseWrapper, billingResult.responseCode == BillingClient.BillingResponseCode.OK
                        )
                    }
                }
                ?: GooglePurchaseWrapper.factory.wrap(payInfo).run {
                    reportPurchaseResult(
                        billingResult.responseCode.toString(),
                        billingResult.debugMessage,
                        this, billingResult.responseCode == BillingClient.BillingResponseCode.OK
                    )
                }
        }
    }

    /**
     * Shared listener for the first connection and every reconnect.
     */
    private val stateListener = object : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {
            LogUtil.e("google", Thread.currentThread().name)
            isConnected = false
            // The retry count is capped at 3 and reset up from negative values, so the reconnect
            // delay is count × STEP ms: 10 s, 20 s, then 30 s for every later disconnect. A count
            // taken to -1 by a success with no earlier disconnect is reset to 0 and becomes 1
            // here.
            if (connectionRetryCount < 3) {
                if (connectionRetryCount < 0) {
                    connectionRetryCount = 0
                }
                ++connectionRetryCount
            }
            try {
                // A failure to post the reconnect is reported rather than thrown, and in that case
                // no further reconnect is scheduled from here.
                BillingManager.getInstance().mainHandler.postDelayed({
                    billingClient.startConnection(this)
                }, connectionRetryCount * STEP.toLong())
            } catch (err: Throwable) {
                BillingReporter.reportError(err)
            }
        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                isConnected = true
                // Lowers the delay for the next disconnect by one step; after two disconnects and
                // one success the count goes from 2 to 1.
                --connectionRetryCount
                billingClient.getBillingConfigAsync(
                    GetBillingConfigParams.newBuilder().build()
                ) { _, billingConfig ->
                    if (billingConfig != null) {
                        BillingReporter.logBillingFlow(
                            billingResult.responseCode,
                            billingResult.debugMessage, "billingConfig", "", "",
                            "countryCode:" + billingConfig.countryCode
                        )
                    }
                }
            } else {
                // At most MAX_REPORT_LIMIT fatal connection reports per process, because
                // reportCount lives in the companion.
                if (reportCount < MAX_REPORT_LIMIT) {
                    BillingReporter.reportFatal(
                        "googleConnectFailed",
                        BillingReporter.assembleBasicParams(
                            GooglePurchaseWrapper.factory.wrap(),
                            billingResult.responseCode.toString(),
                            billingResult.debugMessage, false
                        )
                    )
                    ++reportCount
                }
            }
            // onInit(true) fires on the first setup result even when it failed, and only once per
            // process because isInit is in the companion.
            if (!isInit) {
                purchaseCallback?.onInit(true)
                isInit = true
            }
            // Connection logging stops once the fatal-report limit has been reached.
            if (reportCount < MAX_REPORT_LIMIT) {
                BillingReporter.logBillingFlow(
                    billingResult.responseCode,
                    billingResult.debugMessage, "connect", "", "", null
                )
            }

            LogUtil.e(
                "onBillingSetupFinished",
                "code:" + billingResult.responseCode
            )
        }
    }

    /**
     * Falls back to IxriZaCore.getGameActivity() before init or once the weak reference is cleared.
     */
    private fun getActivity(): Activity {
        return activityRef?.get() ?: IxriZaCore.getGameActivity()
    }

    companion object {
        /**
         * Reconnect delay step in milliseconds, multiplied by connectionRetryCount.
         */
        private const val STEP = 10000

        /**
         * Shared by all instances, so a second GoogleBillingFlow does not send onInit again.
         */
        private var isInit = false
        /**
         * Counts fatal connection reports across all instances and is checked against
         * MAX_REPORT_LIMIT.
         */
        private var reportCount: Int = 0
        private const val SEPARATOR = ":"
        private const val MAX_REPORT_LIMIT = 5
    }

}

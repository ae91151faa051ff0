/*
 * Routes billing calls from the SDK to payment-flow objects that are created by reflection from a
 * table mapping pay-channel codes to class names. The first init builds one flow for the chosen
 * channel, keeps the activity weakly along with the callback, sets up the helper and repository,
 * and registers a lifecycle listener. Later init calls only re-initialize or confirm an existing
 * flow. Most operations look up a channel's class name and forward to the flow whose runtime class
 * name matches it, or send the call to every flow. A game-online event and returning to the
 * foreground both trigger restoring transactions, and queued biz-info callbacks are each answered
 * once.
 */
package com.ixriza.sdk.billing.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.billing.internal.api.BillingApi;
import com.ixriza.sdk.billing.internal.repository.BillingRepository;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.service.eventbus.GameOnlineEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton that registers itself with the default EventBus when constructed, so its gameOnline
 * subscriber receives events for the life of the process.
 */
public class BillingManager {
    private volatile boolean isInit;
    /**
     * Maps pay-channel codes to fully qualified BaseBillingFlow class names. Looking up an
     * unregistered code returns null, and every caller treats that as having no matching flow.
     */
    private static final SparseArray<String> channels = new SparseArray<>(1);

    static {
        channels.put(2, "com.ixriza.sdk.billing.internal.GoogleBillingFlow");
        channels.put(3, "com.ixriza.sdk.billing.internal.HuaweiBillingFlow");
        channels.put(7, "com.ixriza.sdk.billing.internal.FlexionBillingFlow");
    }

    final private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners added through registerPurchaseCallback. Because this is a HashSet, registering the
     * same callback twice keeps only one entry.
     */
    final Set<InnerPurchaseCallback> purchaseCallbacks = new HashSet<>();
    /**
     * Guarded by the singleton's monitor, which is the same lock that synchronized init holds.
     * Entries wait here until the next onBizInfoResponse consumes them.
     */
    final private List<BizInfoCallback> bizInfoCallbackList = new ArrayList<>(5);
    /**
     * Static, and set only by the first init. Product and subscription list queries always use
     * this channel, whatever channel a PayInfo names.
     */
    private static int defaultPayChannel = 2;
    /**
     * Only the first init adds to this list, so it holds at most one flow.
     */
    private final List<BaseBillingFlow> billingFlowList = new ArrayList<>();
    /**
     * Set only by gameOnline and never cleared, so once the game is online, foreground restores
     * stay enabled.
     */
    private boolean isOnline;
    private WeakReference<Activity> activityRef;
    private volatile InnerPurchaseCallback purchaseCallback;
    private boolean isReview;
    /**
     * Caches the manifest CHANNEL meta-data after it has been read successfully.
     */
    private String channelInManifest;

    public static int getDefaultPayChannel() {
        return defaultPayChannel;
    }

    /**
     * Holder idiom: the JVM creates the instance once, on the first getInstance call, with
     * thread-safe class initialization.
     */
    private static class InstanceHolder {
        private static final BillingManager instance = new BillingManager();
    }

    public static BillingManager getInstance() {
        return InstanceHolder.instance;
    }

    public void addBizInfoCallback(BizInfoCallback callback) {
        synchronized (InstanceHolder.instance) {
            bizInfoCallbackList.add(callback);
        }
    }

    private BillingManager() {
        EventBus.getDefault().register(this);
    }

    /**
     * The event is delivered on the main thread. After a 2000 ms delay, rewards are processed
     * before transactions are restored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void gameOnline(final GameOnlineEvent event) {
        isOnline = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processReward();
                restoreTransaction();
            }
        }, 2000);
    }

    public Activity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * Lookup order is the cached value, then the core game channel if no activity is available
     * (not cached), then the manifest meta-data. If reading fails, for example because metaData is
     * null, the failure is logged and the core channel is returned. When CHANNEL is absent,
     * nothing is cached, so each call reads package info again.
     */
    public String getChannel() {
        if (!TextUtils.isEmpty(channelInManifest)) {
            return channelInManifest;
        }
        if (activityRef == null || activityRef.get() == null) {
            return IxriZaCore.getGameChannel();
        }
        try {
            channelInManifest = activityRef.get().getPackageManager().getPackageInfo(activityRef.get().getPackageName(), PackageManager.GET_META_DATA)
                    .applicationInfo.metaData.getString("CHANNEL");
        } catch (Throwable e) {
            IxriZaLogger.logInfo("common", "ChannelNotFound", new HashMap<String, Object>());
        }
        return TextUtils.isEmpty(channelInManifest) ? IxriZaCore.getGameChannel() : channelInManifest;
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    public void getSubscriptionStatus(String productId) {
        for (BaseBillingFlow billingFlow : billingFlowList) {
            billingFlow.getSubscriptionStatus(productId);
        }
    }

    /**
     * Example: init(2, …) first creates the flow registered for code 2. A later init(3, …) finds
     * no flow with that class name and returns without calling the callback. A later init(2, …)
     * re-initializes that flow with a new proxy, or simply reports onInit(true). Later calls leave
     * defaultPayChannel, activityRef and purchaseCallback unchanged.
     */
    public synchronized void init(int payChannel, Activity activity, InnerPurchaseCallback callback) {
        if (isInit) {
            String channelName = channels.get(payChannel);
            if (channelName != null) {
                for (BaseBillingFlow billingFlow : billingFlowList) {
                    if (billingFlow.getClass().getName().equals(channelName)) {
                        if (billingFlow.allowReInit()) {
                            billingFlow.init(activity, new PurchaseCallbackProxy(callback));
                        } else {
                            callback.onInit(true);
                        }
                        return;
                    }
                }
            }
            return;
        }
        BillingManager.defaultPayChannel = payChannel;
        this.purchaseCallback = callback;
        activityRef = new WeakReference<>(activity);
        BillingHelper.init(activity);
        // Reached only on the first init, so exactly one lifecycle listener is registered.
        activity.getApplication().registerActivityLifecycleCallbacks(new ForegroundRestoreCallbacks());
        BillingRepository.getInstance().init(activity.getApplicationContext());
        String classname = channels.get(payChannel);
        try {
            // Instantiates the flow through its no-arg constructor. An unregistered code makes the
            // name null, and the resulting exception is caught and printed, so no flow is added.
            BaseBillingFlow billingFlow = (BaseBillingFlow) Class.forName(classname).newInstance();
            billingFlowList.add(billingFlow);
            billingFlow.init(activity, new PurchaseCallbackProxy(callback));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Set even when creating the flow failed, so every later init goes to the re-init branch.
        isInit = true;
    }

    public boolean isInit() {
        return isInit;
    }

    public boolean isReview() {
        return isReview;
    }

    /**
     * An exception thrown by one flow is caught outside the loop, so the flows after it are
     * skipped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            for (BaseBillingFlow billingFlow : billingFlowList) {
                billingFlow.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks run in insertion order, and each is removed right after it runs. A response that
     * arrives while the list is empty is dropped.
     */
    public void onBizInfoResponse(String response) {
        synchronized (InstanceHolder.instance) {
            Iterator<BizInfoCallback> iterator = bizInfoCallbackList.iterator();
            while (iterator.hasNext()) {
                iterator.next().onBizInfoResponse(response);
                iterator.remove();
            }
        }
    }

    /**
     * TextUtils.equals accepts a null channel name, which matches no flow, so nothing happens.
     */
    public void openSubsManagePage(int payChannel, Activity activity) {
        String channelName = channels.get(payChannel);
        for (BaseBillingFlow billingFlow : billingFlowList) {
            if (TextUtils.equals(billingFlow.getClass().getName(), channelName)) {
                billingFlow.openSubsManagePage(activity);
                break;
            }
        }
    }

    public void processReward() {
        for (BaseBillingFlow billingFlow : billingFlowList) {
            billingFlow.processReward();
        }
    }

    /**
     * A null payInfo is replaced with PayInfo.empty() for the channel lookup and the report, but
     * the flow receives the original argument.
     */
    public void purchase(PayInfo payInfo) {
        PayInfo checkedInfo = payInfo == null ? PayInfo.empty() : payInfo;
        String channelName = channels.get(checkedInfo.getPayChannel());

        boolean purchased = false;

        if (!TextUtils.isEmpty(channelName)) {
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (billingFlow.getClass().getName().equals(channelName)) {
                    billingFlow.purchase(payInfo);
                    purchased = true;
                    break;
                }
            }
        }

        // The report fires if no flow matched or the info is invalid. A matched flow with invalid
        // info is therefore both called and reported. Product type 0 marks this as a one-time
        // purchase report.
        if (!purchased || !checkedInfo.isValid()) {
            checkedInfo.setProductType(0);
            Map<String, Object> exParams = BillingReporter.assembleBasicParams(checkedInfo, "3", "", false);
            exParams.put("productId", checkedInfo.getProductId());
            exParams.put("orderInfo", GsonUtil.toJsonStr(payInfo));
            BillingReporter.reportFatal("orderInfoError", exParams);

            // Only in the BETA HTTP environment does the primary callback also receive code 3 and
            // its error message.
            if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
                purchaseCallback.onComplete(payInfo, 3,
                        BillingHelper.errorMessage(3));
            }
        }
    }

    public void querySubs(List<String> skuList, int payChannel, IxriZaPayment.SubscriptionsCallback callback) {
        BillingApi.getInstance().querySubscriptions(skuList, payChannel, callback);
    }

    /**
     * A callback registered after init is told onInit(true) at once. One registered earlier is not
     * notified by this method.
     */
    public void registerPurchaseCallback(InnerPurchaseCallback callback) {
        purchaseCallbacks.add(callback);
        if (isInit) {
            callback.onInit(true);
        }
    }

    public void requestBizInfo() {
        if (purchaseCallback != null) {
            purchaseCallback.requestBizInfo();
        }
    }

    /**
     * Uses defaultPayChannel, not a caller-given channel, and any exception is logged instead of
     * propagated.
     */
    public void requestProductList(List<String> productList, IxriZaPayment.ProductCallback callback) {
        try {
            String channelName = channels.get(defaultPayChannel);
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (channelName != null && channelName.equals(billingFlow.getClass().getName())) {
                    billingFlow.requestProductList(productList, callback);
                    break;
                }
            }
        } catch (Exception e) {
            IxriZaLogger.logError("payment", e);
        }
    }

    public void requestSubscriptionList(List<String> productList, IxriZaPayment.ProductCallback callback) {
        try {
            String channelName = channels.get(defaultPayChannel);
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (channelName != null && channelName.equals(billingFlow.getClass().getName())) {
                    billingFlow.requestSubscriptionList(productList, callback);
                    break;
                }
            }
        } catch (Exception e) {
            IxriZaLogger.logError("payment", e);
        }
    }

    public void restoreTransaction() {
        for (BaseBillingFlow billingFlow : billingFlowList) {
            billingFlow.doRestoreTransaction();
        }
    }

    public void setReview(boolean review) {
        isReview = review;
    }

    /**
     * Same routing as purchase, except that the report condition tests for a null payInfo instead
     * of isValid, and the report uses product type 1.
     */
    public void subscribe(PayInfo payInfo) {
        PayInfo checkedInfo = payInfo == null ? PayInfo.empty() : payInfo;
        String channelName = channels.get(checkedInfo.getPayChannel());
        boolean subscribed = false;

        if (!TextUtils.isEmpty(channelName)) {
            for (BaseBillingFlow billingFlow : billingFlowList) {
                if (billingFlow.getClass().getName().equals(channelName)) {
                    billingFlow.subscribe(payInfo);
                    subscribed = true;
                    break;
                }
            }
        }

        if (!subscribed || payInfo == null) {
            checkedInfo.setProductType(1);
            Map<String, Object> exParams = BillingReporter.assembleBasicParams(checkedInfo, "3", "", false);
            exParams.put("productId", checkedInfo.getProductId());
            exParams.put("orderInfo", GsonUtil.toJsonStr(payInfo));
            BillingReporter.reportFatal("orderInfoError", exParams);

            if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
                purchaseCallback.onComplete(payInfo, 3,
                        BillingHelper.errorMessage(3));
            }
        }
    }

    public void unregisterPurchaseCallback(InnerPurchaseCallback callback) {
        purchaseCallbacks.remove(callback);
    }

    /**
     * Tracks whether the app was in the background at the last stop or resume. The starting value
     * is sampled when init registers this listener.
     */
    private class ForegroundRestoreCallbacks implements Application.ActivityLifecycleCallbacks {
        private boolean wasInBackground = IxriZaCore.isAppRunningOnBackground();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Because of isOnline, no restore happens here before the game-online event. Only
            // flows that opt in through enableRestoreWhenBackground take part.
            if (wasInBackground && !IxriZaCore.isAppRunningOnBackground() && isOnline) {//程序从后台回到前台时恢复未完成的交易
                for (BaseBillingFlow billingFlow : billingFlowList) {
                    if (billingFlow.enableRestoreWhenBackground()) {
                        billingFlow.doRestoreTransaction();
                    }
                }
            }
            // Updated after the check so that the next resume compares against the current state.
            wasInBackground = IxriZaCore.isAppRunningOnBackground();
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Sampled at each stop, so the following resume can tell whether the app had gone to
            // the background.
            wasInBackground = IxriZaCore.isAppRunningOnBackground();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    interface BizInfoCallback {
        void onBizInfoResponse(String bizInfo);
    }
}

/*
 * Stand-in for Google Play's billing service (the Play Store app), not a rebuild of it: the
 * client that ShadowBillingClientBuilder builds, backed by a small store of the products that a
 * test or the example adds and of the purchases owned until consumed. It answers on the main
 * looper with the Play Billing Library's own objects. It answers unpaid: a launch is cancelled by
 * the user unless a test's own call sets the next launch's result. What nothing calls throws.
 */
package com.ixriza.sdk.stubs.play;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayStoreStandIn extends BillingClient {
    /** The store: product JSON by id, and the owned purchases with their product type. */
    private static final Map<String, JSONObject> products = new LinkedHashMap<>();
    private static final List<Object[]> owned = new ArrayList<>();
    private static int nextLaunchCode = BillingResponseCode.USER_CANCELED;
    private static boolean nextLaunchPending;
    private static int orderCount;
    private static int productQueries;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    PlayStoreStandIn(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Empties the store and makes the next launch unpaid again. */
    public static synchronized void reset() {
        products.clear();
        owned.clear();
        productQueries = 0;
        nextLaunchCode = BillingResponseCode.USER_CANCELED;
    }

    public static synchronized void addOneTimeProduct(String id, String title, long priceMicros, String currency) {
        try {
            products.put(id, new JSONObject().put("productId", id).put("type", ProductType.INAPP).put("title", title)
                    .put("name", title).put("description", title)
                    .put("oneTimePurchaseOfferDetails", price(new JSONObject(), priceMicros, currency)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each offer is the list of its pricing phases' prices in micros. */
    public static synchronized void addSubscription(String id, String title, String currency, long[]... offers) {
        try {
            JSONArray offerArray = new JSONArray();
            for (int i = 0; i < offers.length; i++) {
                JSONArray phases = new JSONArray();
                for (long micros : offers[i]) {
                    phases.put(price(new JSONObject(), micros, currency).put("billingPeriod", "P1M")
                            .put("recurrenceMode", 1).put("billingCycleCount", 0));
                }
                offerArray.put(new JSONObject().put("basePlanId", "base-" + i).put("offerIdToken", id + "-offer-" + i)
                        .put("offerTags", new JSONArray()).put("pricingPhases", phases));
            }
            products.put(id, new JSONObject().put("productId", id).put("type", ProductType.SUBS).put("title", title)
                    .put("name", title).put("description", title).put("subscriptionOfferDetails", offerArray));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A test's own call: the next launch is paid, purchased or pending. */
    public static synchronized void payNextLaunch(boolean pending) {
        nextLaunchCode = BillingResponseCode.OK;
        nextLaunchPending = pending;
    }

    /** A test's own call: the next launch ends with this response code and no purchase. */
    public static synchronized void answerNextLaunch(int responseCode) {
        nextLaunchCode = responseCode;
    }

    public static synchronized int productQueries() {
        return productQueries;
    }

    public static synchronized List<Purchase> ownedPurchases() {
        List<Purchase> purchases = new ArrayList<>();
        for (Object[] entry : owned) {
            purchases.add((Purchase) entry[0]);
        }
        return purchases;
    }

    private static JSONObject price(JSONObject json, long micros, String currency) throws Exception {
        return json.put("priceAmountMicros", micros).put("priceCurrencyCode", currency)
                .put("formattedPrice", String.format(Locale.ENGLISH, "%s %.2f", currency, micros / 1000000.0));
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("stand-in").build();
    }

    private static <T> T fromJson(Class<T> type, String json) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            return constructor.newInstance(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void startConnection(final BillingClientStateListener stateListener) {
        connected = true;
        // Setup always succeeds on the next main-looper turn, unlike the Play Billing Library,
        // where setup can fail, for example with BILLING_UNAVAILABLE, or the service can
        // disconnect later.
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener configListener) {
        // Always country "US" whatever the device, where the library returns the country of the
        // user's Play account.
        main.post(() -> configListener.onBillingConfigResponse(result(BillingResponseCode.OK),
                fromJson(BillingConfig.class, "{\"countryCode\":\"US\"}")));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (PlayStoreStandIn.class) {
            productQueries++;
            for (Object item : (List<?>) params.zza()) {
                QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
                JSONObject json = products.get(product.zza());
                if (json != null && product.zzb().equals(json.optString("type"))) {
                    found.add(fromJson(ProductDetails.class, json.toString()));
                }
            }
        }
        int code = connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> detailsListener.onProductDetailsResponse(result(code), connected ? found : Collections.emptyList()));
    }

    /**
     * Unpaid unless a test said otherwise; a one-time product still owned answers
     * ITEM_ALREADY_OWNED, as the Play Store does.
     */
    @Override
    public synchronized BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams detailsParams = (BillingFlowParams.ProductDetailsParams) params.zzh().get(0);
        ProductDetails details = detailsParams.zza();
        // No purchase screen is shown and connected is not checked: the result is only the preset
        // code. The Play Billing Library answers SERVICE_DISCONNECTED when the client is not
        // ready, and otherwise takes the result from the user's choice in Play.
        int code = nextLaunchCode;
        nextLaunchCode = BillingResponseCode.USER_CANCELED;
        for (Object[] entry : owned) {
            if (ProductType.INAPP.equals(entry[1]) && ((Purchase) entry[0]).getProducts().contains(details.getProductId())) {
                code = BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        List<Purchase> purchases = null;
        if (code == BillingResponseCode.OK) {
            orderCount++;
            try {
                JSONObject json = new JSONObject().put("orderId", "GPA.STAND-IN-" + orderCount)
                        .put("packageName", activity.getPackageName()).put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseToken", "token-" + orderCount).put("quantity", 1)
                        .put("productIds", new JSONArray().put(details.getProductId()))
                        .put("autoRenewing", ProductType.SUBS.equals(details.getProductType()))
                        .put("obfuscatedAccountId", params.zzc()).put("obfuscatedProfileId", params.zzd())
                        .put("purchaseState", nextLaunchPending ? 4 : 0).put("acknowledged", false);
                // Every purchase carries the same fixed signature, unlike Play, which signs each
                // purchase so its JSON can be checked with the app's public key.
                Purchase purchase = new Purchase(json.toString(), "stand-in-signature");
                owned.add(new Object[]{purchase, details.getProductType()});
                purchases = Collections.singletonList(purchase);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        final int answer = code;
        final List<Purchase> paid = purchases;
        main.post(() -> listener.onPurchasesUpdated(result(answer), paid));
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (PlayStoreStandIn.class) {
            for (Object[] entry : owned) {
                if (params.zza().equals(entry[1])) {
                    purchases.add((Purchase) entry[0]);
                }
            }
        }
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        // connected is not checked here, in acknowledgePurchase or in queryPurchasesAsync, whereas
        // the library answers SERVICE_DISCONNECTED when the client is not ready.
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (PlayStoreStandIn.class) {
            for (Object[] entry : owned) {
                if (((Purchase) entry[0]).getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned.remove(entry);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        final int answer = code;
        main.post(() -> consumeListener.onConsumeResponse(result(answer), params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (PlayStoreStandIn.class) {
            for (Object[] entry : owned) {
                Purchase purchase = (Purchase) entry[0];
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        entry[0] = new Purchase(new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString(),
                                purchase.getSignature());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    code = BillingResponseCode.OK;
                }
            }
        }
        final int answer = code;
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(answer)));
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // This and the remaining overrides throw UnsupportedOperationException, unlike the
        // library, which returns a BillingResult or calls the listener.
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
        throw new UnsupportedOperationException();
    }
}

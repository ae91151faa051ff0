/*
 * Drives BillingManager's purchase and subscribe flows end to end, with PlayStoreStandIn as the
 * Play client and TestGame's MockWebServer as the payment server. Each test checks three things:
 * the codes the game's callback receives, the decrypted validation request, and what becomes of
 * the owned purchase and its cached order in BillingRepository. Every test begins with
 * TestGame.start(), directly or through ownRefusedPurchase, which resets the store, clears
 * recorded codes and drains old requests. The order within a test matters: start, stock the store,
 * set the next launch's result, then buy.
 */
package com.ixriza.sdk.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.ixriza.sdk.billing.internal.api.TestGame;
import com.ixriza.sdk.billing.internal.repository.BillingRepository;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.stubs.play.PlayStoreStandIn;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Buying and subscribing through BillingManager, validated by the payment server.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** Product ids differ between tests: the flow keeps the product details it queried. */
    private static void buy(PayInfo payInfo, int expectedCode) throws Exception {
        // The size is taken before the call so the code checked is the first one this purchase
        // produced. The error-mapping test calls buy eight times and reads indexes 0 to 7 in turn.
        int before = TestGame.callback.codes.size();
        BillingManager.getInstance().purchase(payInfo);
        TestGame.await(() -> TestGame.callback.codes.size() > before);
        assertEquals(expectedCode, (int) TestGame.callback.codes.get(before));
    }

    @Test
    public void paidPurchaseIsValidatedThenConsumed() throws Exception {
        TestGame.start();
        // 4990000 micros is 4.99 EUR, so the validate request must carry paidAmount "4.99" with
        // currency EUR.
        PlayStoreStandIn.addOneTimeProduct("gem-paid", "Gem", 4990000, "EUR");

        PlayStoreStandIn.payNextLaunch(false);
        buy(TestGame.order("gem-paid", "order-paid"), 0);

        RecordedRequest request = TestGame.next(TestGame.paymentServer);
        assertEquals("/validate", request.getPath());
        JSONObject data = TestGame.reqData(TestGame.body(request));
        assertEquals("order-paid", data.getString("gameOrderSn"));
        assertEquals("gem-paid", data.getString("productId"));
        assertEquals("4.99", data.getString("paidAmount"));
        assertEquals("EUR", data.getString("paidCurrency"));
        // Channel 2 matches both TestGame.order's setPayChannel(2) and BillingManager.init(2,
        // ...).
        assertEquals(2, data.getInt("payChannel"));
        // The default answer {"code":0} accepts the purchase, so it is consumed on the store and
        // its order dropped from the cache.
        TestGame.await(() -> PlayStoreStandIn.ownedPurchases().isEmpty());
        TestGame.await(() -> BillingRepository.getInstance().get("order-paid") == null);
        // No further request within 200 ms shows the order was validated exactly once.
        assertNull(TestGame.paymentServer.takeRequest(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void paidSubscriptionIsValidatedAsSubscriptionThenAcknowledged() throws Exception {
        TestGame.start();
        // One offer with two pricing phases, a free phase and then 2.99 USD. The pricingList sent
        // for validation therefore has two entries, the second holding 2990000.
        PlayStoreStandIn.addSubscription("vip", "VIP", "USD", new long[]{0, 2990000});

        PlayStoreStandIn.payNextLaunch(false);
        BillingManager.getInstance().subscribe(TestGame.order("vip", "order-subs"));
        TestGame.await(() -> !TestGame.callback.codes.isEmpty());
        // The game gets 0 as soon as the launch succeeds, before validation.
        assertEquals(Arrays.asList(0), TestGame.callback.codes);

        RecordedRequest request = TestGame.next(TestGame.paymentServer);
        assertEquals("/validateSubs", request.getPath());
        JSONObject data = TestGame.reqData(TestGame.body(request));
        assertEquals(1, data.getInt("subscriptionType"));
        JSONArray pricing = new JSONArray(data.getString("pricingList"));
        assertEquals(2, pricing.length());
        assertTrue(pricing.getString(1).contains("2990000"));
        // A subscription is acknowledged rather than consumed, so it stays owned and index 0 can
        // still be read.
        TestGame.await(() -> PlayStoreStandIn.ownedPurchases().get(0).isAcknowledged());
    }

    @Test
    public void unpaidPurchaseIsCancelledAndNotValidated() throws Exception {
        TestGame.start();
        PlayStoreStandIn.addOneTimeProduct("gem-unpaid", "Gem", 990000, "USD");

        // No payNextLaunch here, so the launch is USER_CANCELED, which reaches the game as 2.
        buy(TestGame.order("gem-unpaid", "order-unpaid"), 2);

        // A cancelled launch must not reach the payment server at all.
        assertNull(TestGame.paymentServer.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void refusedPurchaseStaysOwnedAndCachedAndLaterCountsAsOwned() throws Exception {
        // The server answered code 500, so the purchase is still owned and "order-refused" stays
        // cached.
        TestGame.ownRefusedPurchase("gem-refused", "order-refused");

        assertEquals(1, PlayStoreStandIn.ownedPurchases().size());
        assertEquals("gem-refused", BillingRepository.getInstance().get("order-refused").getProductId());

        // Buying it again: Play says it is owned; the owned purchase is paired, not validated.
        buy(TestGame.order("gem-refused", "order-again"), 10);
        // ITEM_ALREADY_OWNED reaches the game as 10. The single owned purchase shows nothing was
        // consumed or added by the second attempt.
        assertNull(TestGame.paymentServer.takeRequest(300, TimeUnit.MILLISECONDS));
        assertEquals(1, PlayStoreStandIn.ownedPurchases().size());
    }

    @Test
    public void invalidOrdersAreReportedAndAnsweredOnlyInBeta() throws Exception {
        TestGame.start();
        // Clearing the log means the check below sees only what the null order logged.
        ShadowLog.clear();

        // In RELEASE a null PayInfo gets no callback at all, only a log line.
        BillingManager.getInstance().purchase(null);
        TestGame.idle();
        assertTrue(TestGame.callback.codes.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("fatal:orderInfoError")));

        // In BETA an invalid order, here one without gameOrderSn, is answered at once with 3. It
        // is read straight away without pumping the looper.
        IxriZaCore.setHttpEnvironment(OneMTSDKHttpEnvironment.BETA);
        try {
            PayInfo noOrderNumber = TestGame.order("gem-unknown", null);
            BillingManager.getInstance().purchase(noOrderNumber);
            assertEquals(3, (int) TestGame.callback.codes.get(0));
        } finally {
            // The environment is global to the sandbox, so later tests must get RELEASE back.
            IxriZaCore.setHttpEnvironment(OneMTSDKHttpEnvironment.RELEASE);
        }
        // The flow still launched it: unknown to the store, it fails as not found.
        TestGame.await(() -> TestGame.callback.codes.size() == 2);
        // Index 1, because the immediate 3 took index 0.
        assertEquals(1, (int) TestGame.callback.codes.get(1));
    }

    @Test
    public void playErrorsMapToCallbackCodes() throws Exception {
        TestGame.start();
        PlayStoreStandIn.addOneTimeProduct("gem-errors", "Gem", 990000, "USD");
        // Each pair is a Play response code and the code the game must get. For example,
        // SERVICE_UNAVAILABLE and NETWORK_ERROR both become 6, and ERROR and SERVICE_TIMEOUT both
        // become 5.
        int[][] mapping = {
                {BillingResponseCode.BILLING_UNAVAILABLE, 7},
                {BillingResponseCode.SERVICE_UNAVAILABLE, 6},
                {BillingResponseCode.NETWORK_ERROR, 6},
                {BillingResponseCode.ITEM_UNAVAILABLE, 1},
                {BillingResponseCode.DEVELOPER_ERROR, 3},
                {BillingResponseCode.ERROR, 5},
                {BillingResponseCode.FEATURE_NOT_SUPPORTED, 4},
                {BillingResponseCode.SERVICE_TIMEOUT, 5},
        };
        for (int[] pair : mapping) {
            // answerNextLaunch affects one launch only, and each round uses a fresh order id.
            PlayStoreStandIn.answerNextLaunch(pair[0]);
            buy(TestGame.order("gem-errors", "order-error-" + pair[0]), pair[1]);
        }
        // None of the eight failures may surface as success.
        assertFalse(TestGame.callback.codes.contains(0));
    }
}

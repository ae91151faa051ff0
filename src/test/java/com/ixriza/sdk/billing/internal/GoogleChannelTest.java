/*
 * Robolectric tests that drive BillingManager with TestGame and PlayStoreStandIn, then check the
 * callbacks, product fields, started intents, recorded payment-server requests and logs. Each test
 * starts the game with TestGame.start, adds products to the store, calls BillingManager, and waits
 * with TestGame.await until the asynchronous answer has arrived.
 */
package com.ixriza.sdk.billing.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.billing.internal.api.TestGame;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.billing.model.ProductInfo;
import com.ixriza.sdk.stubs.play.PlayStoreStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The Google channel through BillingManager as the game calls it: set-up, product lists,
 * subscription page, purchase callbacks, business info, channel and reward.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleChannelTest {

    /**
     * Records every onComplete call in order, so a test can check both how many answers came and
     * what each one carried.
     */
    private static class Products implements IxriZaPayment.ProductCallback {
        final List<List<ProductInfo>> answers = new ArrayList<>();
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void onComplete(boolean success, List<ProductInfo> products) {
            results.add(success);
            answers.add(products);
        }
    }

    /**
     * Asks for one-time products or subscriptions and returns as soon as the first answer is
     * recorded.
     */
    private static Products request(List<String> ids, boolean subscriptions) throws Exception {
        Products products = new Products();
        if (subscriptions) {
            BillingManager.getInstance().requestSubscriptionList(ids, products);
        } else {
            BillingManager.getInstance().requestProductList(ids, products);
        }
        TestGame.await(() -> !products.results.isEmpty());
        return products;
    }

    @Test
    public void initLoadsTheGoogleFlowOnceAndConnects() throws Exception {
        Activity activity = TestGame.start();
        assertEquals(Arrays.asList(true), TestGame.callback.inits);

        // A second init on the already set-up manager still reports success to its own callback.
        TestGame.GameCallback second = new TestGame.GameCallback();
        BillingManager.getInstance().init(2, activity, second);
        TestGame.idle();
        assertEquals(Arrays.asList(true), second.inits);

        // One flow, connected: one answer, from the store.
        PlayStoreStandIn.addOneTimeProduct("gem-init", "Gem", 990000, "USD");
        // A single true shows the product query was answered once, not once for each init.
        assertEquals(Arrays.asList(true), request(Arrays.asList("gem-init"), false).results);
    }

    @Test
    public void listsOneTimeProducts() throws Exception {
        TestGame.start();
        PlayStoreStandIn.addOneTimeProduct("gem_small", "Small gems", 4990000, "EUR");
        PlayStoreStandIn.addOneTimeProduct("gem_large", "Large gems", 1000000, "USD");

        List<ProductInfo> products = request(Arrays.asList("gem_small", "gem_large"), false).answers.get(0);

        assertEquals(2, products.size());
        ProductInfo small = products.get(0);
        assertEquals("EUR", small.getCurrency());
        // 4990000 in the store becomes price 4.99 and 1000000 becomes 1.00, so the store values
        // are micros printed with two decimals.
        assertEquals("EUR 4.99", small.getFormattedPrice());
        assertEquals("4.99", small.getPrice());
        assertEquals("gem_small", small.getProductId());
        assertEquals("Small gems", small.getTitle());
        // Type 0 marks a one-time product.
        assertEquals(0, small.getType());
        assertEquals("1.00", products.get(1).getPrice());
    }

    @Test
    public void listsASubscriptionByTheLastPhaseOfTheLastOffer() throws Exception {
        TestGame.start();
        // Two offers with two phase prices each. Of 0, 2990000, 990000 and 7990000, only the last
        // offer's last phase is listed, giving 7.99.
        PlayStoreStandIn.addSubscription("vip", "VIP", "USD", new long[]{0, 2990000}, new long[]{990000, 7990000});

        List<ProductInfo> products = request(Arrays.asList("vip"), true).answers.get(0);

        assertEquals(1, products.size());
        assertEquals("7.99", products.get(0).getPrice());
        assertEquals("USD 7.99", products.get(0).getFormattedPrice());
        // Type 1 marks a subscription.
        assertEquals(1, products.get(0).getType());
    }

    @Test
    public void anUnknownProductFailsAfterThreeQueries() throws Exception {
        TestGame.start();

        Products products = request(Arrays.asList("missing"), false);

        assertEquals(Arrays.asList(false), products.results);
        assertNull(products.answers.get(0));
        // An id the store does not know is queried three times in all before the callback gets
        // false and a null list.
        assertEquals(3, PlayStoreStandIn.productQueries());
    }

    @Test
    public void opensPlaySubscriptionPage() throws Exception {
        TestGame.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BillingManager.getInstance().openSubsManagePage(2, activity);

        // The page opens as an ACTION_VIEW intent started from the activity passed in.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());
    }

    @Test
    public void registeredCallbackHearsResultsUntilUnregistered() throws Exception {
        TestGame.start();
        PlayStoreStandIn.addOneTimeProduct("gem-registered", "Gem", 990000, "USD");
        TestGame.GameCallback registered = new TestGame.GameCallback();

        BillingManager.getInstance().registerPurchaseCallback(registered);
        // Registering after set-up answers the new callback's init with true at once, with no wait
        // needed.
        assertEquals(Arrays.asList(true), registered.inits);
        BillingManager.getInstance().purchase(TestGame.order("gem-registered", "order-registered-1"));
        TestGame.await(() -> !registered.codes.isEmpty());
        assertEquals(Arrays.asList(2), registered.codes);
        // The purchase result reaches both the registered callback and the game's own callback
        // with the same code.
        assertEquals(Arrays.asList(2), TestGame.callback.codes);

        BillingManager.getInstance().unregisterPurchaseCallback(registered);
        BillingManager.getInstance().purchase(TestGame.order("gem-registered", "order-registered-2"));
        // The test waits for a second code on the game's callback; finding still only one code on
        // the unregistered callback shows that unregistering stops delivery.
        TestGame.await(() -> TestGame.callback.codes.size() == 2);
        assertEquals(1, registered.codes.size());
    }

    @Test
    public void anOrderWithoutBizInfoIsValidatedWithTheGamesAnswer() throws Exception {
        TestGame.start();
        PlayStoreStandIn.addOneTimeProduct("gem-biz", "Gem", 990000, "USD");
        PayInfo payInfo = TestGame.order("gem-biz", "order-biz");
        payInfo.setBizInfo(null);

        PlayStoreStandIn.payNextLaunch(false);
        BillingManager.getInstance().purchase(payInfo);
        TestGame.await(() -> !TestGame.callback.codes.isEmpty());

        RecordedRequest request = TestGame.next(TestGame.paymentServer);
        // With bizInfo null, the SDK asks the game once and sends the game's answer as bizInfo
        // inside the request data to the payment server.
        assertEquals("biz-from-game", TestGame.reqData(TestGame.body(request)).getString("bizInfo"));
        assertEquals(1, TestGame.callback.bizInfoRequests);
        // The purchase leaves the store's owned list once validation has run.
        TestGame.await(() -> PlayStoreStandIn.ownedPurchases().isEmpty());
    }

    @Test
    public void channelComesFromTheManifestElseFromTheGame() throws Exception {
        Activity activity = TestGame.start();
        assertEquals("game-channel", BillingManager.getInstance().getChannel());

        Bundle metaData = new Bundle();
        metaData.putString("CHANNEL", "manifest-channel");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;

        // After the manifest meta-data gains CHANNEL, the next call returns it instead of the
        // game's channel, so the value is read on each call rather than cached.
        assertEquals("manifest-channel", BillingManager.getInstance().getChannel());
    }

    @Test
    public void processRewardReachesTheSetUpGoogleFlow() throws Exception {
        TestGame.start();
        // Clearing the logs first means the asserted error line can only come from processReward.
        ShadowLog.clear();

        BillingManager.getInstance().processReward();

        // An error-level line containing the asserted text shows the reward call reached the
        // Google flow.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("处理奖励")));
    }
}

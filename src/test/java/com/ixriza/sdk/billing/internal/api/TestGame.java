/*
 * Sets up and drives the game side shared by the billing tests. start() does the one-time setup,
 * guarded by activity being null. On every call it then resets per-test state: it pumps the
 * looper, resets the store, clears recorded codes, restores the default ok answer and drains stray
 * requests. paymentStatus and paymentAnswer are read by the payment server's dispatcher on
 * MockWebServer's own thread, which is why they are volatile; tests change them through answer().
 * idle, await and next pump Robolectric's main looper, where both the SDK and PlayStoreStandIn
 * post their callbacks, so no result arrives unless a test pumps it.
 */
package com.ixriza.sdk.billing.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.ixriza.sdk.billing.internal.BillingManager;
import com.ixriza.sdk.billing.internal.InnerPurchaseCallback;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.stubs.play.PlayStoreStandIn;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's part, set up once per Robolectric sandbox (BillingManager and BillingApi are
 * singletons that outlive a test): the SDK core, one activity, init(2, ...) with one recording
 * callback, and MockWebServer on 127.0.0.1 as the payment server and the report endpoint.
 */
public class TestGame {
    /**
     * A single callback serves the whole sandbox because init runs once; start() clears its
     * per-test fields.
     */
    public static final GameCallback callback = new GameCallback();
    public static MockWebServer paymentServer;
    public static MockWebServer reportServer;
    public static ActivityController<Activity> activity;
    /** What the payment server answers next: HTTP status and body. */
    public static volatile int paymentStatus;
    public static volatile String paymentAnswer;

    public static class GameCallback implements InnerPurchaseCallback {
        /** Not cleared: init happens once per sandbox. */
        public final List<Boolean> inits = new ArrayList<>();
        /**
         * Codes are kept in the order onComplete fires, and tests read them by index.
         */
        public final List<Integer> codes = new ArrayList<>();
        public int bizInfoRequests;

        @Override
        public void onInit(boolean success) {
            inits.add(success);
        }

        @Override
        public void onComplete(PayInfo payInfo, int code, String message) {
            codes.add(code);
        }

        /** The game answers at once. */
        @Override
        public void requestBizInfo() {
            bizInfoRequests++;
            // Answering synchronously with a fixed value means the flow never waits on the game.
            BillingManager.getInstance().onBizInfoResponse("biz-from-game");
        }
    }

    public static Activity start() throws Exception {
        // activity doubles as the set-up flag: servers, base URLs, core init and
        // BillingManager.init happen only on the first call.
        if (activity == null) {
            paymentServer = server();
            reportServer = server();
            reportServer.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\"}");
                }
            });
            paymentServer.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    // The fields are read at dispatch time, so an answer() call affects every
                    // later request, retries included.
                    return new MockResponse().setResponseCode(paymentStatus).setBody(paymentAnswer);
                }
            });
            // Both base URLs point at the local servers, using the random ports they were given.
            SdkHttpUrlManager.setBaseUrl("billing", "http://127.0.0.1:" + paymentServer.getPort() + "/");
            SdkHttpUrlManager.setBaseUrl("kafkaReport", "http://127.0.0.1:" + reportServer.getPort() + "/");
            // Review requests go to localhost, so BillingApiTest can tell them apart by the Host
            // header.
            BillingApi.reviewUrl = "http://localhost";
            IxriZaCore.init(RuntimeEnvironment.getApplication());
            IxriZaCore.setGameAppId("game-app");
            IxriZaCore.setGameChannel("game-channel");
            activity = Robolectric.buildActivity(Activity.class).setup();
            BillingManager.getInstance().init(2, activity.get(), callback);
        }
        // Callbacks still queued from an earlier test run before the store is emptied.
        idle();
        PlayStoreStandIn.reset();
        callback.codes.clear();
        callback.bizInfoRequests = 0;
        answer(200, "{\"code\":0,\"msg\":\"ok\",\"data\":{}}");
        // Each take waits 50 ms, so the loop ends once the queue stays empty that long.
        while (paymentServer.takeRequest(50, TimeUnit.MILLISECONDS) != null) {
            // Drops what earlier tests left.
        }
        return activity.get();
    }

    /** A paid one-time purchase that the server refused: still owned, its order cached. */
    public static void ownRefusedPurchase(String productId, String gameOrderSn) throws Exception {
        start();
        PlayStoreStandIn.addOneTimeProduct(productId, "Gem", 990000, "USD");
        // HTTP 200 with code 500 in the body is a refusal: the purchase stays owned and its order
        // stays cached.
        answer(200, "{\"code\":500,\"msg\":\"refused\"}");
        PlayStoreStandIn.payNextLaunch(false);
        BillingManager.getInstance().purchase(order(productId, gameOrderSn));
        await(() -> !callback.codes.isEmpty());
        // The game still gets 0 from the successful launch, even though validation is refused
        // later.
        assertEquals(Arrays.asList(0), callback.codes);
        assertNotNull(next(paymentServer));
        // The pause lets the client receive and handle the refusal before the ok answer comes back
        // for later requests.
        Thread.sleep(200);
        idle();
        answer(200, "{\"code\":0,\"msg\":\"ok\",\"data\":{}}");
    }

    private static MockWebServer server() throws Exception {
        MockWebServer server = new MockWebServer();
        // Port 0 takes any free port, on the same loopback address the base URLs use.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server;
    }

    public static void answer(int status, String body) {
        paymentStatus = status;
        paymentAnswer = body;
    }

    public static PayInfo order(String productId, String gameOrderSn) {
        PayInfo payInfo = new PayInfo();
        // Channel 2 matches init(2, ...); goodsId and bizInfo are fixed values that no test
        // checks.
        payInfo.setPayChannel(2);
        payInfo.setProductId(productId);
        payInfo.setGameOrderSn(gameOrderSn);
        payInfo.setGoodsId("goods-1");
        payInfo.setBizInfo("biz-1");
        return payInfo;
    }

    public static void idle() {
        // idle runs every task due now without moving the clock, so delayed tasks such as the 2 s
        // online restore need ShadowLooper.idleMainLooper instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms sleep give the 10 s limit. The sleep lets server and client
        // threads progress between pumps.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The next request that reaches the server within 5 s of running the main looper, or null. */
    public static RecordedRequest next(MockWebServer server) throws InterruptedException {
        RecordedRequest request = null;
        // 500 rounds of a 10 ms wait give the 5 s bound; the result is null if nothing arrives.
        for (int i = 0; i < 500 && request == null; i++) {
            idle();
            request = server.takeRequest(10, TimeUnit.MILLISECONDS);
        }
        return request;
    }

    /** The payment protocol's encodings undone: AES with the MD5 of the seed, Base64. */
    public static String aesDecrypt(String text, String seed) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the 16-byte MD5 digest of the seed's UTF-8 bytes, so this is AES-128 in ECB
        // mode over Base64 text without line wraps.
        byte[] key = java.security.MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /** The signed body of a payment request. */
    public static JSONObject body(RecordedRequest request) throws Exception {
        // Payment request bodies use "api/verify" as seed, while event contexts use the event
        // name.
        return new JSONObject(aesDecrypt(request.getBody().readUtf8(), "api/verify"));
    }

    /** The request data of a payment request. */
    public static JSONObject reqData(JSONObject body) throws Exception {
        // reqdata is only Base64-encoded JSON, not encrypted.
        return new JSONObject(new String(Base64.decode(body.getString("reqdata"), Base64.NO_WRAP), StandardCharsets.UTF_8));
    }
}

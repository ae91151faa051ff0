/*
 * Exercises the billing HTTP layer under BillingManager. It covers the subscription query with its
 * MD5-signed and AES-encrypted body, event reports to the kafkaReport endpoint, routing to the
 * review host, the one retry of RetryInterceptor, and how BillingServiceFactory picks its base
 * URL. Most tests use TestGame's shared servers and decode bodies with TestGame.body and reqData.
 * The retry and base-URL tests build their own OkHttpClient. Tests that change global state
 * (review flags, environment, base URL, SDK config) restore it in finally, since those singletons
 * serve every later test in the sandbox.
 */
package com.ixriza.sdk.billing.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixriza.sdk.billing.BillingReporter;
import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.billing.internal.BillingManager;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.billing.model.SubscriptionInfo;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HTTP layer: subscription query, event reports, review host, retry, base URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingApiTest {

    /**
     * Every callback is recorded, so a doubled callback would show as a second entry. list keeps
     * the last subscriptions passed, which is null on failure.
     */
    private static class Subscriptions implements IxriZaPayment.SubscriptionsCallback {
        final List<Boolean> results = new ArrayList<>();
        List<SubscriptionInfo> list;

        @Override
        public void onSubscribedList(boolean success, List<SubscriptionInfo> subscriptions) {
            results.add(success);
            list = subscriptions;
        }
    }

    private static Subscriptions querySubs() throws Exception {
        Subscriptions subscriptions = new Subscriptions();
        // Asks for product "vip" on channel 2, then pumps the looper until the callback has fired
        // at least once.
        BillingManager.getInstance().querySubs(Arrays.asList("vip"), 2, subscriptions);
        TestGame.await(() -> !subscriptions.results.isEmpty());
        return subscriptions;
    }

    @Test
    public void querySubsParsesTheServersListFromASignedRequest() throws Exception {
        TestGame.start();
        // data is an array of subscription objects; expiryTime 1900000000 must come back as a
        // long.
        TestGame.answer(200, "{\"code\":0,\"data\":[{\"productId\":\"vip\",\"expiryTime\":1900000000,\"state\":1}]}");

        Subscriptions subscriptions = querySubs();

        assertEquals(Arrays.asList(true), subscriptions.results);
        assertEquals("vip", subscriptions.list.get(0).getProductId());
        assertEquals(1900000000L, subscriptions.list.get(0).getExpiryTime());
        assertEquals(1, subscriptions.list.get(0).getState());
        RecordedRequest request = TestGame.next(TestGame.paymentServer);
        assertEquals("/querySubs", request.getPath());
        JSONObject body = TestGame.body(request);
        assertEquals("MD5", body.getString("securemode"));
        assertEquals("game-app", body.getString("appid"));
        // The signature is the MD5 of every other field in alphabetical key order, written
        // key=value and joined with &. Rebuilding it from the values actually sent checks both the
        // order and the content.
        String signed = "appid=game-app&clientversion=" + body.getString("clientversion") + "&reqdata=" + body.getString("reqdata")
                + "&securemode=MD5&timestamp=" + body.getString("timestamp");
        assertEquals(EncryptUtil.md5(signed), body.getString("sign"));
        JSONObject data = TestGame.reqData(body);
        assertEquals("vip", data.getJSONArray("productId").getString(0));
        assertEquals(2, data.getInt("payChannel"));
    }

    @Test
    public void querySubsFailsOnAnUnreadableAnswerAndOnARequestFailingTwice() throws Exception {
        TestGame.start();
        // Here data is an object where an array is expected, so parsing fails. The callback gets
        // false and a null list.
        TestGame.answer(200, "{\"code\":0,\"data\":{\"productId\":\"vip\"}}");
        Subscriptions unreadable = querySubs();
        assertEquals(Arrays.asList(false), unreadable.results);
        assertNull(unreadable.list);

        TestGame.start();
        // With status 500 the retry sends the request twice and no third follows within 100 ms.
        // The game still hears false only once.
        TestGame.answer(500, "");
        assertEquals(Arrays.asList(false), querySubs().results);
        TestGame.next(TestGame.paymentServer);
        TestGame.next(TestGame.paymentServer);
        assertNull(TestGame.paymentServer.takeRequest(100, java.util.concurrent.TimeUnit.MILLISECONDS));
    }

    @Test
    public void reportEventSendsASignedBodyWithEncryptedContext() throws Exception {
        TestGame.start();
        PayInfo payInfo = TestGame.order("gem", "order-report");
        payInfo.setZoneId("zone-1");
        boolean[] reported = new boolean[1];
        Map<String, Object> params = new HashMap<>();
        params.put("result", "success");

        // The last argument runs when the report is done. The one-element array lets the lambda
        // set the flag.
        BillingApi.getInstance().reportEvent("channelpayresult", params, payInfo, () -> reported[0] = true);
        TestGame.await(() -> reported[0]);

        JSONObject report = new JSONObject(TestGame.next(TestGame.reportServer).getBody().readUtf8());
        assertEquals("sdk_pay", report.getString("topic"));
        // The report's sign is the MD5 of topic, time and a fixed key, concatenated with no
        // separator.
        assertEquals(EncryptUtil.md5("sdk_pay" + report.getLong("time") + "kafka-key-placeholder"), report.getString("sign"));
        JSONObject data = report.getJSONObject("data");
        // The context is encrypted with the event name as seed, so it only decrypts with
        // "channelpayresult".
        String context = TestGame.aesDecrypt(data.getString("cxt"), "channelpayresult");
        assertEquals("success", new JSONObject(context).getString("result"));
        assertEquals("channelpayresult", data.getJSONObject("whom").getString("name"));
        assertEquals("zone-1", data.getJSONObject("whom").getString("zoneid"));

        // With an empty map and no PayInfo, cxt is sent as an empty JSON object rather than an
        // encrypted string, and the whom fields fall back to empty strings.
        BillingReporter.reportKafka("cancelpay", Collections.emptyMap(), null);
        JSONObject empty = new JSONObject(TestGame.next(TestGame.reportServer).getBody().readUtf8()).getJSONObject("data");
        assertEquals(0, empty.getJSONObject("cxt").length());
        assertEquals("", empty.getJSONObject("whom").getString("roleid"));
    }

    @Test
    public void reviewSendsBillingRequestsToTheReviewHost() throws Exception {
        TestGame.start();
        try {
            BillingManager.getInstance().setReview(true);
            querySubs();
            assertTrue(TestGame.next(TestGame.paymentServer).getHeader("Host").startsWith("localhost:"));

            BillingManager.getInstance().setReview(false);
            // The game's reviewing flag alone has the same effect, and the path stays /querySubs.
            IxriZaCore.setGameReviewing(true);
            querySubs();
            RecordedRequest request = TestGame.next(TestGame.paymentServer);
            assertTrue(request.getHeader("Host").startsWith("localhost:"));
            assertEquals("/querySubs", request.getPath());

            IxriZaCore.setGameReviewing(false);
            querySubs();
            // With both flags off, requests go back to the billing base URL.
            assertTrue(TestGame.next(TestGame.paymentServer).getHeader("Host").startsWith("127.0.0.1:"));
        } finally {
            BillingManager.getInstance().setReview(false);
            IxriZaCore.setGameReviewing(false);
        }
    }

    @Test
    public void aFailedRequestIsSentOnceMore() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server answers 503 first and then 200. One resend lets the caller see 200 while the
        // server counts two requests.
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setBody("ok"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RetryInterceptor()).build();

        Response response = client.newCall(new okhttp3.Request.Builder().url(server.url("/validate")).build()).execute();

        assertEquals(200, response.code());
        assertEquals(2, server.getRequestCount());
        server.shutdown();
    }

    /** The host a billing service built now would call, asked of an interceptor that answers itself. */
    private static String billingHost() {
        String[] host = new String[1];
        // The interceptor records the host and answers by itself without chain.proceed, so no
        // connection is ever made.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            host[0] = chain.request().url().host();
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("application/json"), "{\"code\":0}")).build();
        }).build();
        // blockingFirst waits for the Rx call, so host[0] is set before it is returned. The body
        // is irrelevant here; only the URL is checked.
        BillingServiceFactory.createBillingService(client).querySubs(RequestBodyFactory.buildRequestBody(null)).blockingFirst();
        return host[0];
    }

    @Test
    public void baseUrlComesFromTheUrlManagerThenTheConfigThenTheBuiltInHosts() throws Exception {
        TestGame.start();
        // Kept so the finally block can point "billing" back at paymentServer.
        String billingUrl = SdkHttpUrlManager.getBaseUrl("billing");
        try {
            // The URL manager's entry wins first; TestGame set it to the local payment server.
            assertEquals("127.0.0.1", billingHost());

            // An empty entry counts as none, so the config's urlHosts item named "billing" takes
            // over: url in RELEASE, betaUrl in BETA.
            SdkHttpUrlManager.setBaseUrl("billing", "");
            SDKConfig.UrlHostConfig hosts = new SDKConfig.UrlHostConfig();
            hosts.name = "billing";
            hosts.url = "http://config.invalid/";
            hosts.betaUrl = "http://config-beta.invalid/";
            SDKConfig config = new SDKConfig();
            config.urlHosts = Collections.singletonList(hosts);
            SDKConfigManager.setSDKConfig(config);
            assertEquals("config.invalid", billingHost());
            IxriZaCore.setHttpEnvironment(OneMTSDKHttpEnvironment.BETA);
            assertEquals("config-beta.invalid", billingHost());

            // With a config that lists no hosts, the built-in host for the current environment is
            // used; BETA, DEBUG and RELEASE each have their own.
            SDKConfigManager.setSDKConfig(new SDKConfig());
            assertEquals("iapdev.billing.example", billingHost());
            IxriZaCore.setHttpEnvironment(OneMTSDKHttpEnvironment.DEBUG);
            assertEquals("rechargedebug.billing.example", billingHost());
            IxriZaCore.setHttpEnvironment(OneMTSDKHttpEnvironment.RELEASE);
            assertEquals("iap.billing.example", billingHost());
        } finally {
            // All three globals are restored so later tests in the sandbox still reach the local
            // servers.
            SdkHttpUrlManager.setBaseUrl("billing", billingUrl);
            SDKConfigManager.setSDKConfig(new SDKConfig());
            IxriZaCore.setHttpEnvironment(OneMTSDKHttpEnvironment.RELEASE);
        }
    }
}

/*
 * Runs the billing SDK end to end under Robolectric. It initialises the core and an activity,
 * registers one one-time product and one subscription with PlayStoreStandIn, and initialises
 * BillingManager for channel 2 with a callback that prints every result. It then lists both
 * products and buys the one-time one. Results reach the callbacks through posted runnables, so
 * each step ends by idling the main looper, which runs the queued work before the next step relies
 * on it.
 */
package com.ixriza.sdk.billing.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixriza.sdk.billing.IxriZaPayment;
import com.ixriza.sdk.billing.internal.BillingManager;
import com.ixriza.sdk.billing.internal.InnerPurchaseCallback;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.billing.model.ProductInfo;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.stubs.play.PlayStoreStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's part, with Robolectric as the host and the Play stand-in of stubs/ as the store:
 * set up, list the products and subscriptions, buy one (unpaid, as the stand-in answers).
 * Run with: mvn -q test -Dtest=BillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() {
        // Core init comes first, with the Robolectric application, before any billing call.
        IxriZaCore.init(RuntimeEnvironment.getApplication());
        // setup() drives the activity through its lifecycle, so it is resumed and able to host a
        // purchase flow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These are the ids requested and bought below.
        PlayStoreStandIn.addOneTimeProduct("gems_100", "100 gems", 4990000, "EUR");
        PlayStoreStandIn.addSubscription("vip_monthly", "VIP monthly", "USD", new long[]{2990000});

        BillingManager billing = BillingManager.getInstance();
        // Channel 2 is GooglePurchaseWrapper.PAY_CHANNEL. Results come back through
        // PurchaseCallbackProxy, which posts them through BillingManager's main handler.
        billing.init(2, activity, new InnerPurchaseCallback() {
            @Override
            public void onInit(boolean success) {
                System.out.println("onInit(" + success + ")");
            }

            @Override
            public void onComplete(PayInfo payInfo, int code, String message) {
                System.out.println("purchase " + payInfo.getGameOrderSn() + ": code " + code + " (" + message + ")");
            }

            @Override
            public void requestBizInfo() {
                // Answers synchronously with the same bizInfo the order carries, so a validation
                // waiting on it can go on.
                BillingManager.getInstance().onBizInfoResponse("{\"role\":\"example\"}");
            }
        });
        // Runs the posted onInit before any product is requested.
        shadowOf(Looper.getMainLooper()).idle();

        billing.requestProductList(Arrays.asList("gems_100"), new Printer("products"));
        billing.requestSubscriptionList(Arrays.asList("vip_monthly"), new Printer("subscriptions"));
        // Both list requests are queued before a single idle, which delivers both answers.
        shadowOf(Looper.getMainLooper()).idle();

        PayInfo payInfo = new PayInfo();
        payInfo.setPayChannel(2);
        payInfo.setProductId("gems_100");
        payInfo.setGameOrderSn("example-order-1");
        // bizInfo is set here, so validation of this order does not need to call requestBizInfo.
        payInfo.setBizInfo("{\"role\":\"example\"}");
        billing.purchase(payInfo);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Printer implements IxriZaPayment.ProductCallback {
        private final String name;

        Printer(String name) {
            this.name = name;
        }

        @Override
        public void onComplete(boolean success, List<ProductInfo> products) {
            System.out.println(name + ": " + success);
            // On failure the product list is not read, and the loop runs over an empty list
            // instead.
            for (ProductInfo product : success ? products : java.util.Collections.<ProductInfo>emptyList()) {
                System.out.println("  " + product.getProductId() + " " + product.getTitle() + " " + product.getFormattedPrice()
                        + " (" + product.getPrice() + " " + product.getCurrency() + ")");
            }
        }
    }
}

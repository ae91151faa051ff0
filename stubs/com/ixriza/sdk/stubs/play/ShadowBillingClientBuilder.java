/*
 * Stand-in for Google Play's billing service (the Play Store app), not a rebuild of it: a
 * Robolectric shadow of BillingClient.Builder whose build() gives PlayStoreStandIn instead of the
 * client that talks to the Play Store. Switched on by robolectric.properties.
 */
package com.ixriza.sdk.stubs.play;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.android.billingclient.api.BillingClient$Builder", isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    public BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return realBuilder;
    }

    @Implementation
    public BillingClient build() {
        // Unlike the Play Billing library's build(), which throws when no listener is set, this
        // passes even a null listener on unchecked.
        return new PlayStoreStandIn(listener);
    }
}

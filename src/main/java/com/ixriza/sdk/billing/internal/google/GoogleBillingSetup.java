/*
 * Holds one process-wide flag: setup sets it true with a non-null activity and false with null.
 * The flag is volatile, so a read on another thread sees the latest setup.
 */
package com.ixriza.sdk.billing.internal.google;

import android.app.Activity;

/**
 * Marks the Google Play channel as set up by its flow's init.
 */
public class GoogleBillingSetup {
    private static volatile boolean enabled;

    public static void setup(Activity activity) {
        enabled = activity != null;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

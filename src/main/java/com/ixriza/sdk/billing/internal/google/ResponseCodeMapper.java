/*
 * Turns a Play Billing response code into the result word that reports use.
 */
package com.ixriza.sdk.billing.internal.google;

import com.android.billingclient.api.BillingClient;

/**
 * The result that reports give a Play response code.
 */
public class ResponseCodeMapper {
    /**
     * Only OK and USER_CANCELED get their own word; every other code, errors included, maps to
     * fail.
     */
    public static String toResult(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "success";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "cancel";
            default:
                return "fail";
        }
    }
}

/*
 * Looks up the message for a purchase result code by string resource name, using the application
 * context that init saves.
 */
package com.ixriza.sdk.billing.internal;

import android.app.Activity;
import android.content.Context;

/**
 * The messages that go with the result codes of the purchase callback, from the string resources
 * billing_error_CODE.
 */
public class BillingHelper {
    private static Context context;

    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * An unknown code, or a call before init, gives "".
     */
    public static String errorMessage(int code) {
        if (context == null) {
            return "";
        }
        // The name is resolved at runtime: code 3, for example, looks up billing_error_3.
        // getIdentifier gives 0 when no such string exists.
        int id = context.getResources().getIdentifier("billing_error_" + code, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}

/*
 * Returns the app's package name, or "" when no Context is given.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;

public class AppUtil {
    public static String getPackageName(Context context) {
        return context == null ? "" : context.getPackageName();
    }
}

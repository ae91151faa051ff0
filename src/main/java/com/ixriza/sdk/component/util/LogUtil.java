/*
 * Writes debug and error lines under one fixed tag. e joins its parts with single spaces.
 */
package com.ixriza.sdk.component.util;

import android.util.Log;

import android.text.TextUtils;

public class LogUtil {
    private static final String TAG = "IxriZaSDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String... messages) {
        Log.e(TAG, TextUtils.join(" ", messages));
    }
}

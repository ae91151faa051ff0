/*
 * Writes info and error lines to Logcat, using the module name as the tag.
 */
package com.ixriza.sdk.component.logger;

import android.util.Log;

import com.ixriza.sdk.core.util.GsonUtil;

import java.util.Map;

/**
 * Writes the SDK's events and errors to the log, tagged by module.
 */
public class IxriZaLogger {
    public static void logInfo(String module, String event, Map<String, ?> params) {
        // The params map follows the event name as Gson JSON; a null map prints as null.
        Log.i(module, event + " " + GsonUtil.toJsonStr(params));
    }

    public static void logError(String module, Throwable e) {
        // A throwable without a message logs the text "null", followed by its stack trace.
        Log.e(module, String.valueOf(e.getMessage()), e);
    }
}

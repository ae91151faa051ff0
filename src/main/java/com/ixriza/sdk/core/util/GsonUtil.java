/*
 * Shares one Gson instance for turning objects into JSON text.
 */
package com.ixriza.sdk.core.util;

import com.google.gson.Gson;

public class GsonUtil {
    private static final Gson gson = new Gson();

    public static String toJsonStr(Object object) {
        return gson.toJson(object);
    }
}

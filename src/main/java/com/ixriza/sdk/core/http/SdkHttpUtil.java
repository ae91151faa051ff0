/*
 * Prepares request data. encode turns a map into Base64 JSON, sign derives an MD5 signature from
 * the sorted pairs, and mapToJsonStr writes JSON without HTML escaping.
 */
package com.ixriza.sdk.core.http;

import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.ixriza.sdk.component.util.EncryptUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class SdkHttpUtil {

    /**
     * The request data as JSON, Base64 encoded.
     */
    public static String encode(Map<String, Object> map) {
        return Base64.encodeToString(mapToJsonStr(map).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * MD5 over the pairs sorted by key, "key=value" joined by '&'; null values are left out. With
     * putSign the result is also put into the map under "sign".
     */
    public static String sign(Map<String, Object> map, boolean putSign) {
        StringBuilder builder = new StringBuilder();
        // TreeMap sorts keys in natural order, so {b=2, a=1} signs as "a=1&b=2" whatever the map's
        // own order; a null key throws.
        for (Map.Entry<String, Object> entry : new TreeMap<>(map).entrySet()) {
            // An existing sign entry is skipped, so signing a map that already carries one gives
            // the same result.
            if (entry.getValue() == null || "sign".equals(entry.getKey())) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        String sign = EncryptUtil.md5(builder.toString());
        if (putSign) {
            map.put("sign", sign);
        }
        return sign;
    }

    public static String mapToJsonStr(Map<?, ?> map) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
    }
}

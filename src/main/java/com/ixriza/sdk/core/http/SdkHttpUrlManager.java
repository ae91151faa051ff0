/*
 * A process-wide map from tag to base URL, guarded by the class lock.
 */
package com.ixriza.sdk.core.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Base URLs set by tag ("billing", "kafkaReport"). A tag that is set takes precedence over the
 * built-in hosts, which is how a server on this machine is used.
 */
public class SdkHttpUrlManager {
    private static final Map<String, String> baseUrls = new HashMap<>();

    public static synchronized String getBaseUrl(String tag) {
        // Returns null for a tag that was never set. Setting a tag again replaces the earlier URL.
        return baseUrls.get(tag);
    }

    public static synchronized void setBaseUrl(String tag, String url) {
        baseUrls.put(tag, url);
    }
}

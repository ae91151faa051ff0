/*
 * Holds the current SDKConfig. It starts empty, with urlHosts null, until setSDKConfig replaces
 * it.
 */
package com.ixriza.sdk.core.config;

public class SDKConfigManager {
    private static SDKConfig sdkConfig = new SDKConfig();

    public static SDKConfig getSDKConfig() {
        return sdkConfig;
    }

    public static void setSDKConfig(SDKConfig config) {
        sdkConfig = config;
    }
}

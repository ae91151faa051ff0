/*
 * A plain holder that configuration data is mapped onto. Each host entry has a name plus a
 * release, beta and debug URL.
 */
package com.ixriza.sdk.core.config;

import java.util.List;

/**
 * The SDK's configuration: the hosts of each service, per environment.
 */
public class SDKConfig {
    public List<UrlHostConfig> urlHosts;

    public static class UrlHostConfig {
        public String name;
        public String url;
        public String betaUrl;
        public String debugUrl;
    }
}

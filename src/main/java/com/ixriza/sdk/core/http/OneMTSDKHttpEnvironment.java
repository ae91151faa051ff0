/*
 * The environments the SDK can target; IxriZaCore starts at RELEASE.
 */
package com.ixriza.sdk.core.http;

public enum OneMTSDKHttpEnvironment {
    RELEASE,
    BETA,
    DEBUG
}

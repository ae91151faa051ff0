/*
 * Sets the User-Agent header on every outgoing request, replacing any value the request already
 * had.
 */
package com.ixriza.sdk.component.http.interceptor;

import android.os.Build;

import com.ixriza.sdk.core.IxriZaCore;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Names the SDK and the Android release in each request's User-Agent.
 */
public class UserAgentInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // With SDK version 1.0.0 on Android 13, the header reads IxriZaSDK/1.0.0 (Android 13).
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "IxriZaSDK/" + IxriZaCore.getSdkVersion() + " (Android " + Build.VERSION.RELEASE + ")")
                .build());
    }
}

/*
 * An OkHttp interceptor that logs each request at debug level with its URL, its status code or
 * error, and the elapsed milliseconds. It then passes the response or exception on unchanged.
 */
package com.ixriza.sdk.core.http;

import android.os.SystemClock;

import com.ixriza.sdk.component.util.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request's URL, outcome and duration.
 */
public class NetworkAnalysisInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // elapsedRealtime is monotonic, so wall-clock changes during a call cannot skew the
        // duration.
        long start = SystemClock.elapsedRealtime();
        try {
            Response response = chain.proceed(request);
            LogUtil.d("http " + request.url() + " -> " + response.code() + " in " + (SystemClock.elapsedRealtime() - start) + " ms");
            return response;
        } catch (IOException e) {
            LogUtil.d("http " + request.url() + " failed in " + (SystemClock.elapsedRealtime() - start) + " ms: " + e);
            // Rethrown so the caller still sees the failure; only IOExceptions are logged here.
            throw e;
        }
    }
}

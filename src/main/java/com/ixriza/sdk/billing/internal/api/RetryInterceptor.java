/*
 * Retries a billing request once, after a one-second sleep on the calling thread, when the first
 * attempt threw an IOException or got a non-2xx response.
 */
package com.ixriza.sdk.billing.internal.api;

import android.os.SystemClock;

import com.ixriza.sdk.component.util.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class RetryInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {

        LogUtil.d("BillingApiInterceptor-retry");
        Request request = chain.request();
        IOException exception = null;

        Response response = null;

        int tryCount = 0;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            exception = e;
        }

        // With one retry there are at most two attempts: a 500 followed by another 500 returns the
        // second 500 response, and two IOExceptions throw the second one.
        int maxRetry = 1;// 重试1次
        int retryInterval = 1000; // 重试间隔1s

        while (tryCount < maxRetry && (response == null || !response.isSuccessful())) {
            // 只有异常或者请求失败才进行重试

            SystemClock.sleep(retryInterval);
            tryCount++;

            try {
                response = chain.proceed(request);
                exception = null;
            } catch (IOException e) {
                exception = e;
            }
        }

        // Any attempt that returns a response clears the earlier exception, so an IOException
        // followed by a 503 returns the 503; only an exception on the last attempt is thrown.
        if (exception != null) {
            throw exception;
        }

        return response;
    }
}

/*
 * Sends billing requests to the review host while BillingManager or IxriZaCore reports review
 * mode, replacing only the scheme and host so the path and query stay the same.
 */
package com.ixriza.sdk.billing.internal.api;

import com.ixriza.sdk.billing.internal.BillingManager;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class ReviewUrlInterceptor implements Interceptor {
    private HttpUrl reviewHost;
    public ReviewUrlInterceptor() {
        // Parsed once when the client is built; HttpUrl.get throws IllegalArgumentException if
        // reviewUrl is not a valid http or https URL.
        this.reviewHost = HttpUrl.get(BillingApi.reviewUrl);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LogUtil.d("BillingUrlInterceptor:" + request.url().toString());
        // Checked on every request, so a change in review state takes effect without rebuilding
        // the client.
        if (BillingManager.getInstance().isReview() || IxriZaCore.isGameReviewing()) { // 审核状态下切换到审核地址
            HttpUrl url = request.url().newBuilder()
                    .scheme(reviewHost.scheme())
                    .host(reviewHost.host())
                    .build();
            LogUtil.d("BillingUrlInterceptor: set review url:" + url.toString());

            request = request.newBuilder().url(url).build();
        }

        return chain.proceed(request);
    }
}

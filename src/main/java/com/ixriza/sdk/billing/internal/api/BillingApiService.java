/*
 * Retrofit declarations of the payment server's POST calls. Each takes a request body built by the
 * caller and gives an Observable of SdkHttpResult: validation of purchases, of rewarded orders and
 * of subscriptions, plus a subscription query.
 */
package com.ixriza.sdk.billing.internal.api;

import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The payment server's calls.
 */
interface BillingApiService {
    @POST("validate")
    Observable<SdkHttpResult> requestValidate(@Body RequestBody body);

    @POST("validateReward")
    Observable<SdkHttpResult> requestValidateForReward(@Body RequestBody body);

    @POST("validateSubs")
    Observable<SdkHttpResult> requestValidateForSubs(@Body RequestBody body);

    @POST("querySubs")
    Observable<SdkHttpResult> querySubs(@Body RequestBody body);
}

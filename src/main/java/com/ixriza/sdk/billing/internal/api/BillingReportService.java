/*
 * Retrofit declaration of the report endpoint: a single POST whose body the caller builds and
 * whose answer is a KafkaReportHttpResultModel.
 */
package com.ixriza.sdk.billing.internal.api;

import com.ixriza.sdk.report.base.KafkaReportHttpResultModel;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The report endpoint.
 */
interface BillingReportService {
    @POST("report")
    Observable<KafkaReportHttpResultModel> reportToKafka(@Body RequestBody body);
}

package com.ixriza.sdk.report.base;

import com.ixriza.sdk.core.http.model.SdkHttpResult;

/**
 * The report endpoint's answer: code 0 is success, as for any SDK request.
 */
public class KafkaReportHttpResultModel extends SdkHttpResult {
}

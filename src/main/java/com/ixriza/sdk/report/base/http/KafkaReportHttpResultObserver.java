/*
 * Adds nothing to SdkHttpResultObserver: the silent flag is passed through, and subclasses still
 * supply onSuccess.
 */
package com.ixriza.sdk.report.base.http;

import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;

/**
 * Observes a report request; the endpoint answers like any SDK request, so the SDK observer's
 * handling serves it.
 */
public abstract class KafkaReportHttpResultObserver extends SdkHttpResultObserver {
    public KafkaReportHttpResultObserver(boolean silent) {
        super(silent);
    }
}

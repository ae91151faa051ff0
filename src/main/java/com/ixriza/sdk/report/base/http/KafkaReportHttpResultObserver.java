package com.ixriza.sdk.report.base.http;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.report.base.KafkaReportHttpResultModel;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Code 0 gives onSuccess with the answer as JSON text; any other code, an error, or an exception
 * from onSuccess gives onFailed.
 */
public abstract class KafkaReportHttpResultObserver implements Observer<KafkaReportHttpResultModel> {
    /**
     * When set, failures are not logged.
     */
    private final boolean silent;

    public KafkaReportHttpResultObserver(boolean silent) {
        this.silent = silent;
    }

    protected abstract void onSuccess(String content) throws Exception;

    protected void onFailed(Throwable e) {
        if (!silent) {
            LogUtil.e("report failed", String.valueOf(e));
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(KafkaReportHttpResultModel result) {
        if (result == null || result.code != 0) {
            onFailed(new IllegalStateException(result == null ? "empty result" : result.code + ":" + result.msg));
            return;
        }
        try {
            onSuccess(GsonUtil.toJsonStr(result));
        } catch (Exception e) {
            onFailed(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        onFailed(e);
    }

    @Override
    public void onComplete() {
    }
}

/*
 * A base observer for payment-server requests. Subclasses implement onSuccess and may override
 * onFailed, while onNext and onError route every outcome to one of them.
 */
package com.ixriza.sdk.core.http.observer;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Success code 0 gives onSuccess with the data as JSON text; any other code, an error, or an
 * exception from onSuccess gives onFailed.
 */
public abstract class SdkHttpResultObserver implements Observer<SdkHttpResult> {
    public static final int SUCCESS_CODE = 0;

    /**
     * When set, failures are not logged.
     */
    private final boolean silent;

    public SdkHttpResultObserver(boolean silent) {
        this.silent = silent;
    }

    /**
     * Receives "" when data is absent or JSON null; otherwise receives the data's JSON text, such
     * as {"a":1}.
     */
    protected abstract void onSuccess(String content) throws Exception;

    /**
     * Logs the failure unless silent.
     */
    protected void onFailed(Throwable e) {
        if (!silent) {
            LogUtil.e("http failed", String.valueOf(e));
        }
    }

    /**
     * Subscription and completion need no action, because each outcome arrives through onNext or
     * onError.
     */
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(SdkHttpResult result) {
        if (result == null || result.code != SUCCESS_CODE) {
            // A result with code 3 and msg "bad" fails with the message 3:bad.
            onFailed(new IllegalStateException(result == null ? "empty result" : result.code + ":" + result.msg));
            return;
        }
        try {
            onSuccess(result.data == null || result.data.isJsonNull() ? "" : result.data.toString());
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

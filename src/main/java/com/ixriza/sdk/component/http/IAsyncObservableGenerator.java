/*
 * Defers building a request until subscription, so setup work and any exception it throws happen
 * off the main thread.
 */
package com.ixriza.sdk.component.http;

import io.reactivex.Observable;

/**
 * Builds the request's Observable on IxriZaHttp's worker thread.
 */
public interface IAsyncObservableGenerator<T> {
    Observable<T> generateObservable() throws Exception;
}

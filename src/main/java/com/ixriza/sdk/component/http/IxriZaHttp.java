/*
 * Runs SDK requests. getApiService builds Retrofit services that answer with RxJava Observables
 * and parse JSON with Gson, all over one shared OkHttp client. execute subscribes on the io
 * scheduler and delivers every event on the Android main thread.
 */
package com.ixriza.sdk.component.http;

import android.os.Handler;
import android.os.Looper;

import com.ixriza.sdk.component.http.interceptor.UserAgentInterceptor;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class IxriZaHttp {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posting each task to the main looper's Handler turns the Handler into a Scheduler that runs
     * observers on the main thread.
     */
    private static final Scheduler mainThread = Schedulers.from(mainHandler::post);
    private static OkHttpClient okHttpClient;

    /**
     * Generates and runs the request on a worker thread and answers on the main thread. An
     * exception while generating reaches the observer's onError.
     */
    public static <T> void execute(final IAsyncObservableGenerator<T> generator, Observer<? super T> observer) {
        // defer calls the generator only when subscribed, on the io scheduler, so an exception
        // thrown while building becomes onError.
        Observable.defer(generator::generateObservable)
                .subscribeOn(Schedulers.io())
                .observeOn(mainThread)
                .subscribe(observer);
    }

    public static <T> T getApiService(String baseUrl, Class<T> type) {
        // A new Retrofit is built on every call, but all share the one client, so the User-Agent
        // header reaches every service.
        return new Retrofit.Builder()
                .client(client())
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(type);
    }

    /**
     * Synchronized, so concurrent first calls build only one client.
     */
    private static synchronized OkHttpClient client() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder().addInterceptor(new UserAgentInterceptor()).build();
        }
        return okHttpClient;
    }
}

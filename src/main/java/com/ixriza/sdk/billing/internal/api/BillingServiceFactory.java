/*
 * Creates the Retrofit services for billing. The validation service uses the OkHttpClient handed
 * in by BillingApi and a base URL looked up in order: the URL registered in SdkHttpUrlManager
 * under "billing", then the matching SDK config entry for the current environment, then the static
 * URLs in BillingApi. The report service comes from IxriZaHttp with the "kafkaReport" base URL.
 */
package com.ixriza.sdk.billing.internal.api;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;

import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

class BillingServiceFactory {

    private final static String TAG_BILLING = "billing";

    static BillingApiService createBillingService(OkHttpClient okHttpClient) {

        String baseUrl = SdkHttpUrlManager.getBaseUrl(TAG_BILLING);
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = resolveConfiguredUrl();
        }

        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = BillingApi.productionUrl;
            // With nothing configured, BETA picks betaUrl, DEBUG picks debugUrl and any other
            // environment keeps productionUrl.
            if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
                baseUrl = BillingApi.betaUrl;
            } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEBUG) {
                baseUrl = BillingApi.debugUrl;
            }
        }
        if (IxriZaCore.getApplication() == null) {
            throw new IllegalArgumentException("需要在SDK初始化完成后调用");
        }

        // The service returns RxJava2 Observables and parses responses with Gson, using the date
        // pattern set here.
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm:ss").create()));


        retrofitBuilder.client(okHttpClient)
                .baseUrl(baseUrl);

        return retrofitBuilder.build().create(BillingApiService.class);
    }


    /**
     * Scans every config entry and keeps the last one named "billing", reading the URL field for
     * the current environment; it returns "" when the list is null or nothing matches. A null
     * field in the entry is also treated as empty by the caller, which then falls back to the
     * static URLs.
     */
    private static String resolveConfiguredUrl() {
        String url = "";
        try {
            List<SDKConfig.UrlHostConfig> configList = SDKConfigManager.getSDKConfig().urlHosts;
            if (configList != null) {
                for (SDKConfig.UrlHostConfig config : configList) {
                    if (TextUtils.equals(config.name, TAG_BILLING)) {
                        if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.BETA) {
                            url = config.betaUrl;
                        } else if (IxriZaCore.getHttpEnvironment() == OneMTSDKHttpEnvironment.DEBUG) {
                            url = config.debugUrl;
                        } else {
                            url = config.url;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception while reading the config is logged, and url keeps whatever was assigned
            // before it, usually "".
            ex.printStackTrace();
        }

        return url;
    }

    static BillingReportService createReportService() {

        // Uses the "kafkaReport" base URL and IxriZaHttp's service, so reports get neither the
        // billing retry nor the review-host rewrite.
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl("kafkaReport"), BillingReportService.class);
    }
}

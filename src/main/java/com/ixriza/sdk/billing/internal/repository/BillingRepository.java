/*
 * Keeps orders as Gson JSON in private SharedPreferences, keyed by gameOrderSn. init must run
 * before save, get or remove, because they all use the preferences it opens.
 */
package com.ixriza.sdk.billing.internal.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixriza.sdk.billing.model.PayInfo;

/**
 * The cached orders, kept across restarts by gameOrderSn until their purchase is validated.
 */
public class BillingRepository {
    /**
     * Built eagerly, so every caller shares this single instance.
     */
    private static final BillingRepository instance = new BillingRepository();
    private final Gson gson = new Gson();
    private SharedPreferences preferences;

    public static BillingRepository getInstance() {
        return instance;
    }

    public void init(Context context) {
        preferences = context.getSharedPreferences("ixriza_billing_orders", Context.MODE_PRIVATE);
    }

    /**
     * An order without gameOrderSn cannot be found again, so it is not kept.
     */
    public void save(PayInfo payInfo) {
        // A later save with the same gameOrderSn overwrites the stored order. apply writes to disk
        // in the background.
        if (payInfo != null && !TextUtils.isEmpty(payInfo.getGameOrderSn())) {
            preferences.edit().putString(payInfo.getGameOrderSn(), gson.toJson(payInfo)).apply();
        }
    }

    public PayInfo get(String gameOrderSn) {
        // An empty order number or an unknown key gives null without calling Gson.
        String json = TextUtils.isEmpty(gameOrderSn) ? null : preferences.getString(gameOrderSn, null);
        return json == null ? null : gson.fromJson(json, PayInfo.class);
    }

    public void remove(String gameOrderSn) {
        // Removing a key that was never stored changes nothing.
        if (!TextUtils.isEmpty(gameOrderSn)) {
            preferences.edit().remove(gameOrderSn).apply();
        }
    }
}

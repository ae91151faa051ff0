/*
 * A singleton that gives two device ids: the Android ID from system settings, and a random UUID
 * created on the first request and kept in private preferences.
 */
package com.ixriza.sdk.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's ids: Android's id, and the SDK's own id, made once and kept.
 */
public class IxriZaIdentifier {
    private static IxriZaIdentifier instance;
    private final Context context;

    private IxriZaIdentifier(Context context) {
        // Keeping the application context means the singleton never holds an activity. The
        // argument of any later getInstance call is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized IxriZaIdentifier getInstance(Context context) {
        if (instance == null) {
            instance = new IxriZaIdentifier(context);
        }
        return instance;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public synchronized String getSdIdSync() {
        SharedPreferences preferences = context.getSharedPreferences("ixriza_identifier", Context.MODE_PRIVATE);
        String sdId = preferences.getString("sdId", null);
        if (sdId == null) {
            sdId = UUID.randomUUID().toString();
            // commit writes synchronously, and the method lock stops two threads from creating
            // different ids.
            preferences.edit().putString("sdId", sdId).commit();
        }
        return sdId;
    }
}

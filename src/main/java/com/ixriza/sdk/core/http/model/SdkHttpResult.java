/*
 * Gson maps the server's JSON onto these public fields, and data stays raw JSON for the observer.
 */
package com.ixriza.sdk.core.http.model;

import com.google.gson.JsonElement;

/**
 * The payment server's answer: code 0 is success, data its content.
 */
public class SdkHttpResult {
    public int code;
    public String msg;
    public JsonElement data;
}

/*
 * Builds the two request body formats billing uses. buildRequestBody encodes a parameter map,
 * wraps it with client version, app id, a timestamp in seconds and an MD5 sign, then sends the
 * whole JSON through CryptUtil.aesEncrypt keyed with "api/verify". buildKafkaReportBody builds a
 * plain JSON envelope whose context map is passed through CryptUtil.aesEncrypt with the event
 * name, and signs the envelope with a key read once from app resources and kept in a static field.
 */
package com.ixriza.sdk.billing.internal.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixriza.sdk.billing.internal.util.CryptUtil;
import com.ixriza.sdk.billing.model.PayInfo;
import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.component.util.DateTimeUtil;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUtil;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.util.DecryptUtil;
import com.ixriza.sdk.identifier.IxriZaIdentifier;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestBodyFactory {

    static RequestBody buildRequestBody(Map<String, Object> reqDataMap) {
        String reqData;
        // A null map is encoded as an empty map, so reqdata is always present.
        if (reqDataMap == null) {
            reqData = SdkHttpUtil.encode(new HashMap<String, Object>());
        } else {
            reqData = SdkHttpUtil.encode(reqDataMap);
        }

        return buildSignedBody(reqData);
    }


    /**
     * 构造请求的body
     * @param reqData 加密后的请求参数
     */
    private static RequestBody buildSignedBody(String reqData) {
        Map<String, Object> requestBodyMap = new HashMap<>();
        requestBodyMap.put("clientversion", IxriZaCore.getSdkVersion());
        requestBodyMap.put("appid", IxriZaCore.getGameAppId());
        requestBodyMap.put("timestamp", String.valueOf(DateTimeUtil.getCurrentTimeBySecond()));
        requestBodyMap.put("reqdata", reqData);
        requestBodyMap.put("securemode", "MD5");

        // The sign is computed before "sign" is put in the map, so it is not part of its own
        // input.
        String sign = SdkHttpUtil.sign(requestBodyMap, false);
        if (!requestBodyMap.containsKey("sign")) {
            requestBodyMap.put("sign", sign);
        }
        // Logs the full body, sign included, before it is encrypted.
        LogUtil.d("before:" + SdkHttpUtil.mapToJsonStr(requestBodyMap));
        // The whole map, sign included, is serialised and encrypted, so the body is the output of
        // aesEncrypt even though it is labelled as JSON.
        String encryptedBody = CryptUtil.aesEncrypt(SdkHttpUtil.mapToJsonStr(requestBodyMap),"api/verify");
        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), encryptedBody);
    }


    /**
     * Filled on the first report and reused by later ones; it stays unset, and is looked up again,
     * while the decrypted value is empty.
     */
    private static String kafkaKey;

    /**
     * 报表上报构造body
     * @param topic 主题
     * @param eventName 事件名
     * @param params 参数
     * @param payInfo  支付信息
     */
    public static RequestBody buildKafkaReportBody(String topic, String eventName, Map<String, Object> params, PayInfo payInfo) {
        if (TextUtils.isEmpty(kafkaKey)) {
            // The resource is found by name in the app's own package; if "kafka_key" is missing,
            // getIdentifier returns 0 and getString throws Resources.NotFoundException.
            kafkaKey = DecryptUtil.decrypt(IxriZaCore.getApplication().getString(
                    IxriZaCore.getApplication().getResources().getIdentifier("kafka_key", "string",
                            IxriZaCore.getApplication().getPackageName())));
        }
        // One second-based timestamp is used for time, when and createtime, so all three always
        // match.
        long createTime = DateTimeUtil.getCurrentTimeBySecond();

        Map<String, Object> data = new HashMap<>();
        data.put("topic", topic);
        data.put("time", createTime);
        // The sign is an MD5 of topic, time and key joined as text: topic "sdk_pay" at time 100
        // hashes "sdk_pay100" followed by the key.
        data.put("sign", EncryptUtil.md5(topic + createTime + kafkaKey));

        Map<String, Object> root = new HashMap<>();
        root.put("when", createTime);
        root.put("where", "");
        root.put("what", "sdk");

        // cxt is an empty JSON object when there are no params, and an encrypted string otherwise,
        // so the server sees different types.
        if (params == null || params.isEmpty()) {
            root.put("cxt", new HashMap<>());
        } else {

            // The event name is passed to aesEncrypt here where validation bodies pass
            // "api/verify".
            String encryptedParams = CryptUtil.aesEncrypt(SdkHttpUtil.mapToJsonStr(params),eventName);
            root.put("cxt", encryptedParams);
        }

        Map<String, Object> whom = new HashMap<>();
        whom.put("name", eventName);
        whom.put("createtime", createTime);
        whom.put("platform", "android");
        whom.put("deviceid", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getDeviceId());
        whom.put("appid", IxriZaCore.getGameAppId());
        whom.put("userid", AccountProvider.getUserId());
        whom.put("serverid", IxriZaCore.getGameServerId());
        whom.put("gameuid", IxriZaCore.getGamePlayerId());
        whom.put("lang", IxriZaCore.getGameLanguageStr());
        whom.put("sdkVersion", IxriZaCore.getSdkVersion());
        whom.put("gameVersion", IxriZaCore.getGameVersion());
        whom.put("bundleid", AppUtil.getPackageName(IxriZaCore.getApplicationContext()));
        whom.put("channel", IxriZaCore.getGameChannel());
        // Without a PayInfo, zoneid and roleid are sent as "".
        if (payInfo != null) {
            whom.put("zoneid", payInfo.getZoneId());
            whom.put("roleid", payInfo.getRoleId());
        } else {
            whom.put("zoneid", "");
            whom.put("roleid", "");
        }

        root.put("whom", whom);

        data.put("data", root);

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        return RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), gson.toJson(data));
    }

}

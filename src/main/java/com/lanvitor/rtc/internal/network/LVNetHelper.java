/*
 * Holds small network helpers. requestIpInfo sends a GET for IP location data through the shared
 * LVHttpManager and hands the reply to a ResponseCallback as a parsed JSONObject or an exception.
 * The static block sets the test-environment flag to false, logging the change, when the class
 * loads.
 */
package com.lanvitor.rtc.internal.network;

import android.text.TextUtils;

import com.lanvitor.rtc.internal.src.Logging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LVNetHelper {
    public static final String TAG = "LVNetHelper";
    private static final String URL_IP_INFO = "https://ip-lookup.example/location";
    private static boolean IS_TEST_ENV;

    static {
        setUseTestEnv(false);
    }

    public static void setUseTestEnv(boolean testEnv) {
        Logging.d(TAG, "setUseTestEnv: " + testEnv);
        IS_TEST_ENV = testEnv;
    }

    /**
     * Does nothing without a callback. An empty response yields a null object with the passed
     * exception, and unparsable text yields a null object with the JSONException in place of the
     * passed one.
     */
    private static void callResponse(ResponseCallback callback, String response, Exception exception) {
        if (callback == null) {
            return;
        }
        JSONObject obj = null;
        Exception e = exception;
        if (!TextUtils.isEmpty(response)) {
            try {
                obj = new JSONObject(response);
            } catch (JSONException ex) {
                ex.printStackTrace();
                e = ex;
            }
        }
        callback.onResponse(obj, e);
    }

    public static void requestIpInfo(ResponseCallback callback) {
        LVHttpMsg msg = new LVHttpMsg(URL_IP_INFO);
        msg.setMethod(LVHttpMsg.Method.GET);
        msg.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onResponse(int code, HashMap<String, String> header, int retranslateTimes, String json) {
                // The status code and headers are not checked, so any response body goes to the
                // parser.
                callResponse(callback, json, null);
            }

            @Override
            public void onError(LVHttpException e) {
                callResponse(callback, null, e);

            }

            @Override
            public void onSocketTimeOut(Exception e) {

            }
        });
        LVHttpManager.getInstance().send(msg);
    }

    public interface ResponseCallback {
        void onResponse(JSONObject jsonObject, Exception e);
    }

}

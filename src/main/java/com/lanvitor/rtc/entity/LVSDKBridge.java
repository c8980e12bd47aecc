/*
 * Static bridge that keeps an application Context for log upload. setContext must run first; until
 * it does, uploadLog logs the params and returns (-10, null) without uploading. After that, the
 * request goes to the LVUploadManager singleton together with the stored Context.
 */
package com.lanvitor.rtc.entity;

import android.content.Context;
import android.util.Pair;

import com.lanvitor.rtc.internal.network.LVUploadManager;
import com.lanvitor.rtc.internal.src.Logging;

import java.util.Map;

/**
 * 此类为SDK提供给APP的内部方法集合
 */
public class LVSDKBridge {
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * 上传日志
     *
     * @param logParams 日志上传参数
     * @return 上传状态，未设置Context时返回-10
     */
    public static Pair<Integer, String> uploadLog(Map<String, String> logParams) {
        Logging.d("LVUploadManager", "params: " + logParams);
        if (mContext == null) {
            return new Pair<>(-10, null);
        }
        return LVUploadManager.getInstance().startUploadLog(mContext, logParams);
    }
}

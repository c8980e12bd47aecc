/*
 * Holds one process-wide Context in a static field that each setContext call overwrites.
 */
package com.lanvitor.rtc.internal.entity;

import android.content.Context;

/**
 * 设备信息，持有应用 Context
 */
public class LVAndroidDeviceInfo {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }
}

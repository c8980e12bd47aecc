/*
 * Passes each tag and message unchanged to Logging.d, at debug level.
 */
package com.lanvitor.rtc.internal.utils;

import com.lanvitor.rtc.internal.src.Logging;

/**
 * 采集渲染模块的日志入口
 */
public class LMEngineLogger {

    public static void log(String tag, String msg) {
        Logging.d(tag, msg);
    }
}

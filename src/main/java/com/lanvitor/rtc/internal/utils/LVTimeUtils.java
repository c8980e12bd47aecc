/*
 * Formats the current moment in the default time zone. Each call builds its own SimpleDateFormat,
 * which is not thread-safe, and Locale.US keeps the digits ASCII.
 */
package com.lanvitor.rtc.internal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LVTimeUtils {

    /** 当前日期, yyyyMMdd */
    public static String getDayTime() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** 当前时间, HHmmss */
    public static String getTime() {
        return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
    }
}

package com.lanvitor.rtc.internal.utils;

import android.content.Context;

import java.io.File;

public class LVFileUtils {

    private static final String DIR_LOG = "lvlog";

    /**
     * SDK 日志目录 (应用私有 files 目录下, 不需要存储权限), 不存在时创建.
     *
     * @return 目录; context 为 null 或无法创建时返回 null
     */
    public static File getLogFileDir(Context context) {
        if (context == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), DIR_LOG);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }
}

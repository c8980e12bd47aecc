package com.lanvitor.rtc.internal.utils;

import android.content.Context;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 按 /proc/stat 周期采样整机 CPU 使用率.
 */
public class CpuMonitor {

    private static final String TAG = "CpuMonitor";
    private static final int PERIOD_SEC = 5;
    // 只读一次, 使创建和 reset 看到同一个结果 (Android 8 起普通应用读不到 /proc/stat)
    private static final boolean SUPPORTED = readCpuTimes() != null;

    private ScheduledExecutorService mExecutor;
    private long[] mLastTimes;
    private volatile int mCpuUsage;

    public static boolean isSupported() {
        return SUPPORTED;
    }

    public CpuMonitor(Context context) {
        mLastTimes = readCpuTimes();
        mExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        mExecutor.scheduleAtFixedRate(this::sample, PERIOD_SEC, PERIOD_SEC, TimeUnit.SECONDS);
    }

    public synchronized void reset() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        mLastTimes = null;
        mCpuUsage = 0;
    }

    private synchronized void sample() {
        long[] now = readCpuTimes();
        if (now == null || mLastTimes == null) {
            mLastTimes = now;
            return;
        }
        long total = now[0] - mLastTimes[0];
        long idle = now[1] - mLastTimes[1];
        mLastTimes = now;
        if (total > 0) {
            mCpuUsage = (int) (100 * (total - idle) / total);
            Logging.d(TAG, "cpu usage: " + mCpuUsage + "%");
        }
    }

    /** /proc/stat 首行: {总时间, 空闲时间 (idle + iowait)}, 读不到时 null */
    private static long[] readCpuTimes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String line = reader.readLine();
            if (line == null || !line.startsWith("cpu ")) {
                return null;
            }
            String[] f = line.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < f.length && i <= 8; i++) {
                total += Long.parseLong(f[i]);
            }
            return new long[]{total, Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0)};
        } catch (Exception e) {
            return null;
        }
    }
}

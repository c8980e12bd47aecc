/*
 * Samples whole-device CPU time from the first line of /proc/stat on a daemon Timer and logs the
 * busy share between two consecutive samples. The field initializer reads the baseline before the
 * constructor schedules the task. Each tick five seconds apart reads again, logs the usage and
 * moves the baseline forward. reset cancels the timer, and a cancelled Timer cannot be scheduled
 * again.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

/** 每 5 秒记录整机 CPU 使用率 (Android 8 起读不到 /proc/stat). */
public class CpuMonitor {

    private static final String TAG = "CpuMonitor";
    /**
     * Evaluated once, when the class loads, so a single failed read makes isSupported false for
     * the whole process.
     */
    private static final boolean SUPPORTED = readCpuTimes() != null;

    private final Timer mTimer = new Timer(TAG, true);
    private long[] mLastTimes = readCpuTimes();

    public static boolean isSupported() {
        return SUPPORTED;
    }

    public CpuMonitor(Context context) {
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, 5000, 5000);
    }

    public void reset() {
        mTimer.cancel();
    }

    private void sample() {
        long[] now = readCpuTimes();
        // Busy share is 100 × (total delta − idle delta) / total delta, truncated: if the total
        // rises by 1000 and idle+iowait by 250, it logs 75%. A null read on either side gives 0,
        // so the log is skipped.
        long total = now != null && mLastTimes != null ? now[0] - mLastTimes[0] : 0;
        if (total > 0) {
            Logging.d(TAG, "cpu usage: " + 100 * (total - now[1] + mLastTimes[1]) / total + "%");
        }
        // A null read is stored too, so the tick after a failed read also has no baseline and logs
        // nothing.
        mLastTimes = now;
    }

    /** {总时间, idle + iowait}, 读不到时 null */
    private static long[] readCpuTimes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] f = reader.readLine().split("\\s+");
            long total = 0;
            // Fields 1 to 8 of the "cpu" line are summed; split on \s+ absorbs the double space
            // after the label. A short or malformed line throws, which the catch turns into null.
            for (int i = 1; i <= 8; i++) {
                total += Long.parseLong(f[i]);
            }
            return new long[]{total, Long.parseLong(f[4]) + Long.parseLong(f[5])};
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Base for frame types; it declares a listener for delivering frames and a timestamp clock from
 * System.nanoTime, which is monotonic rather than wall time.
 */
package com.lanvitor.rtc.internal.base;

/**
 * 一帧数据的基类。
 */
public abstract class Frame {

    public interface Listener {
        void onNewFrame(Frame frame);
    }

    public static long currentTimeStampNanos() {
        return System.nanoTime();
    }
}

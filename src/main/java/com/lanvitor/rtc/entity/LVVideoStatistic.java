/*
 * Quality snapshot of one stream: frame rate, bitrate and resolution, set by the constructor and
 * left public for reading.
 */
package com.lanvitor.rtc.entity;

/**
 * 推流/拉流质量统计
 */
public class LVVideoStatistic {
    public int frameRate; // 帧率 fps
    /**
     * Bits per second, so 1500000 means 1.5 Mbps.
     */
    public int bitrate; // 码率 bps
    public int width; // 分辨率宽
    public int height; // 分辨率高

    public LVVideoStatistic(int frameRate, int bitrate, int width, int height) {
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "LVVideoStatistic{" +
                "frameRate=" + frameRate +
                ", bitrate=" + bitrate +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}

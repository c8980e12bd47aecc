/*
 * Plain holder of recorded audio format with public mutable fields; the constructor sets 4800 Hz,
 * one channel and 480 samples per callback.
 */
package com.lanvitor.rtc.entity;

/**
 * sdk录制的音频的参数
 */
public class LVAudioRecordConfig {
    public int samplerate;//单位hz   默认4800
    public int channels;//默认1，    1个channel
    public int samplesPerCall;//16位音频，一次回调的采样数，默认480

    public LVAudioRecordConfig() {
        samplerate = 4800;
        channels = 1;
        samplesPerCall = 480;
    }

    @Override
    public String toString() {
        return "LVAudioRecordConfig{" +
                "samplerate=" + samplerate +
                ", channels=" + channels +
                ", samplesPerCall=" + samplesPerCall +
                '}';
    }
}

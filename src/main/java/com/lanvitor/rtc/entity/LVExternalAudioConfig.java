/*
 * Mutable PCM format with public fields, defaulting to 48000 Hz mono at 16 bits per sample.
 */
package com.lanvitor.rtc.entity;

/**
 * 外部音频输入(sendAudioFrame)的 PCM 格式，16 位
 */
public class LVExternalAudioConfig {
    public int sampleRate = 48000; // 采样率 hz
    public int channels = 1; // 声道数

    @Override
    public String toString() {
        return "LVExternalAudioConfig{" +
                "sampleRate=" + sampleRate +
                ", channels=" + channels +
                '}';
    }
}

/*
 * Holds video and audio encoding parameters for a stream. The profile constructor picks one preset
 * that sets encode size, capture size and target and minimum bitrate, always at 15 fps. Chained
 * setters then override single values, and the two video bitrate setters replace non-positive
 * input with fixed defaults. equals, hashCode, toString and clone all cover the same ten fields,
 * so a clone is always equal to its source.
 */
package com.lanvitor.rtc.entity;

import com.lanvitor.rtc.LVConstants;

import java.util.Objects;

public class LVAVConfig {

    /**
     * Marker annotation for the constructor parameter, naming the PROFILE_ constants as the
     * expected values; it declares no members and adds no check by itself.
     */
    public @interface Profile {
    }

    public @interface DegradationPreference {
    }

    /**
     * 最低性能
     */
    public static final int PROFILE_180P = 0;
    public static final int PROFILE_270P = 1;
    /**
     * 默认
     */
    public static final int PROFILE_360P = 2;
    public static final int PROFILE_480P = 3;
    public static final int PROFILE_540P = 4;
    /**
     * 最高性能
     */
    public static final int PROFILE_720P = 5;

    /**
     * Values for videoDegradationPreference, passed on unchanged through its getter and setter.
     */
    public static final int DISABLED = 0; //默认
    public static final int MAINTAIN_FRAMERATE = 1; //性能消耗大
    public static final int MAINTAIN_RESOLUTION = 2; //性能消耗小

    //编码宽度，默认360p
    private int videoEncodeWidth;
    //编码高度，默认360p
    private int videoEncodeHeight;
    //采集宽度 硬编时应该与编码尺寸一致
    private int videoCaptureWidth;
    //采集高度 硬编时应该与编码尺寸一致
    private int videoCaptureHeight;
    //帧率 默认15帧
    private int videoFrameRate;
    //码率
    private int videoTargetBitrate;
    //最小码率
    private int videoMinBitrate;
    private int videoDegradationPreference = DISABLED;
    /**
     * 56 * 1000 = 56000; setAudioBitrate stores any value without the non-positive fallback the
     * video bitrate setters apply.
     */
    private int audioBitrate = 56 * 1000;
    private LVConstants.LVAudioEncoderMode audioEncoderMode = LVConstants.LVAudioEncoderMode.DEFAULT;

    /**
     * Defaults to the 360p preset: 640x360 encode and capture, 800000 target, 300000 minimum, 15
     * fps.
     */
    public LVAVConfig() {
        this(PROFILE_360P);
    }

    public LVAVConfig(@Profile int profile) {
        // Set before the switch, so every profile, including an unknown one, gets 15 fps.
        videoFrameRate = 15;
        // An unknown profile matches no case, so sizes and bitrates stay 0; for example, new
        // LVAVConfig(9) gives 0x0 at 15 fps with no bitrate.
        switch (profile) {
            case PROFILE_180P:
                // In every preset, capture size equals encode size and the minimum bitrate is
                // about a third of the target.
                videoEncodeWidth = 320;
                videoEncodeHeight = 180;
                videoCaptureWidth = 320;
                videoCaptureHeight = 180;
                videoTargetBitrate = 300 * 1000;
                videoMinBitrate = 100 * 1000;
                break;
            case PROFILE_270P:
                videoEncodeWidth = 480;
                videoEncodeHeight = 270;
                videoCaptureWidth = 480;
                videoCaptureHeight = 270;
                videoTargetBitrate = 500 * 1000;
                videoMinBitrate = 200 * 1000;
                break;
            case PROFILE_360P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 360;
                videoCaptureWidth = 640;
                videoCaptureHeight = 360;
                videoTargetBitrate = 800 * 1000;
                videoMinBitrate = 300 * 1000;
                break;
            case PROFILE_480P:
                videoEncodeWidth = 640;
                videoEncodeHeight = 480;
                videoCaptureWidth = 640;
                videoCaptureHeight = 480;
                videoTargetBitrate = 1000 * 1000;
                videoMinBitrate = 350 * 1000;
                break;
            case PROFILE_540P:
                videoEncodeWidth = 960;
                videoEncodeHeight = 540;
                videoCaptureWidth = 960;
                videoCaptureHeight = 540;
                videoTargetBitrate = 1200 * 1000;
                videoMinBitrate = 400 * 1000;
                break;
            case PROFILE_720P:
                videoEncodeWidth = 1280;
                videoEncodeHeight = 720;
                videoCaptureWidth = 1280;
                videoCaptureHeight = 720;
                videoTargetBitrate = 1800 * 1000;
                videoMinBitrate = 600 * 1000;
                break;

        }
    }

    public int getVideoEncodeWidth() {
        return videoEncodeWidth;
    }

    /**
     * Setters return this so calls can be chained; the size setters store any value, and encode
     * and capture sizes are not kept in step with each other.
     */
    public LVAVConfig setVideoEncodeWidth(int width) {
        videoEncodeWidth = width;
        return this;
    }

    public int getVideoEncodeHeight() {
        return videoEncodeHeight;
    }

    public LVAVConfig setVideoEncodeHeight(int height) {
        videoEncodeHeight = height;
        return this;
    }

    public int getVideoCaptureWidth() {
        return videoCaptureWidth;
    }

    public LVAVConfig setVideoCaptureWidth(int capture_width) {
        videoCaptureWidth = capture_width;
        return this;
    }

    public int getVideoCaptureHeight() {
        return videoCaptureHeight;
    }

    public LVAVConfig setVideoCaptureHeight(int capture_height) {
        videoCaptureHeight = capture_height;
        return this;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public LVAVConfig setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
        return this;
    }

    public int getVideoTargetBitrate() {
        return videoTargetBitrate;
    }

    /**
     * A non-positive value becomes 1000000, e.g. setVideoTargetBitrate(0) stores 1000000; the
     * result is not compared with videoMinBitrate.
     */
    public LVAVConfig setVideoTargetBitrate(int push_bitrate) {
        if (push_bitrate <= 0) {
            push_bitrate = 1 * 1000 * 1000;
        }
        videoTargetBitrate = push_bitrate;
        return this;
    }

    public int getVideoMinBitrate() {
        return videoMinBitrate;
    }

    /**
     * A non-positive value becomes 400000, e.g. setVideoMinBitrate(-1) stores 400000; it is not
     * checked against videoTargetBitrate, so a minimum above the target is accepted.
     */
    public LVAVConfig setVideoMinBitrate(int min_bitrate) {
        if (min_bitrate <= 0) {
            min_bitrate = 400 * 1000;
        }
        videoMinBitrate = min_bitrate;
        return this;
    }

    public int getVideoDegradationPreference() {
        return videoDegradationPreference;
    }

    /**
     * Stores any int; the annotation only marks DISABLED, MAINTAIN_FRAMERATE and
     * MAINTAIN_RESOLUTION as the expected values.
     */
    public LVAVConfig setVideoDegradationPreference(@DegradationPreference int preference) {
        this.videoDegradationPreference = preference;
        return this;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * Returns void, unlike the video setters, so it cannot be chained.
     */
    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    /**
     * Index of the encoder mode in its enum declaration order, e.g. 0 for the first constant; it
     * throws NullPointerException if the mode was set to null.
     */
    private int getAudioEncoderModeOrdinal() {
        return audioEncoderMode.ordinal();
    }

    public LVConstants.LVAudioEncoderMode getAudioEncoderMode() {
        return audioEncoderMode;
    }

    public void setAudioEncoderMode(LVConstants.LVAudioEncoderMode audioEncoderMode) {
        this.audioEncoderMode = audioEncoderMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to an LVAVConfig.
        if (o == null || getClass() != o.getClass()) return false;
        LVAVConfig av_config = (LVAVConfig) o;
        // Compares all ten fields, with the encoder mode compared by enum identity; keep this list
        // in step with hashCode, toString and clone.
        return videoEncodeWidth == av_config.videoEncodeWidth &&
                videoEncodeHeight == av_config.videoEncodeHeight &&
                videoCaptureWidth == av_config.videoCaptureWidth &&
                videoCaptureHeight == av_config.videoCaptureHeight &&
                videoFrameRate == av_config.videoFrameRate &&
                videoTargetBitrate == av_config.videoTargetBitrate &&
                videoMinBitrate == av_config.videoMinBitrate &&
                videoDegradationPreference == av_config.videoDegradationPreference &&
                audioBitrate == av_config.audioBitrate &&
                audioEncoderMode == av_config.audioEncoderMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, so equal configs give equal hash codes.
        return Objects.hash(videoEncodeWidth, videoEncodeHeight, videoCaptureWidth, videoCaptureHeight, videoFrameRate, videoTargetBitrate, videoMinBitrate, videoDegradationPreference, audioBitrate, audioEncoderMode);
    }

    @Override
    public String toString() {
        return "LVAVConfig{" +
                "videoEncodeWidth=" + videoEncodeWidth +
                ", videoEncodeHeight=" + videoEncodeHeight +
                ", videoCaptureWidth=" + videoCaptureWidth +
                ", videoCaptureHeight=" + videoCaptureHeight +
                ", videoFrameRate=" + videoFrameRate +
                ", videoTargetBitrate=" + videoTargetBitrate +
                ", videoMinBitrate=" + videoMinBitrate +
                ", videoDegradationPreference=" + videoDegradationPreference +
                ", audioBitrate=" + audioBitrate +
                ", audioEncoderMode=" + audioEncoderMode +
                '}';
    }

    /**
     * Does not use super.clone; it builds a 360p default through the no-arg constructor and then
     * overwrites every field, so any preset values are replaced and the copy equals this instance.
     */
    @Override
    public LVAVConfig clone() {
        LVAVConfig config = new LVAVConfig();
        config.videoEncodeWidth = this.videoEncodeWidth;
        config.videoEncodeHeight = this.videoEncodeHeight;
        config.videoCaptureWidth = this.videoCaptureWidth;
        config.videoCaptureHeight = this.videoCaptureHeight;
        config.videoFrameRate = this.videoFrameRate;
        config.videoTargetBitrate = this.videoTargetBitrate;
        config.videoMinBitrate = this.videoMinBitrate;
        config.videoDegradationPreference = this.videoDegradationPreference;
        config.audioBitrate = this.audioBitrate;
        config.audioEncoderMode = this.audioEncoderMode;
        return config;
    }
}

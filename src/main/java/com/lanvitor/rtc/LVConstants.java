/*
 * Groups the SDK's integer codes and enums. Two range checks cover log level and frame type, and
 * AudioRecordType maps single-bit codes in both directions. The remaining enums carry a facing or
 * rotation value or are passed to native by ordinal, which makes their declaration order part of
 * the contract with native.
 */
package com.lanvitor.rtc;

import android.hardware.Camera;

/**
 * SDK 常量定义
 */
public class LVConstants {

    /**
     * 日志等级: 0 verbose, 1 info, 2 warning, 3 error, 4 none
     */
    public static class LogLevel {
        public static boolean isRightLevel(int level) {
            // Accepts 0 through 4 inclusive; -1 or 5 return false.
            return level >= 0 && level <= 4;
        }
    }

    /**
     * 视频帧类型，底层目前只接受 I420
     */
    public static class VideoFrameType {
        public static final int I420 = 0;

        public static boolean isRightFrameType(int frameType) {
            // Only I420, which is 0, passes; every other integer is rejected.
            return frameType == I420;
        }
    }

    /**
     * 旁路音频录制的流类型，code 为可以按位或的标志
     */
    public enum AudioRecordType {
        /** 本地采集的音频 */
        LOCAL(1),
        /** 远端用户的音频 */
        REMOTE(2),
        /** 本地与远端混合后的音频 */
        MIXED(4);

        /**
         * Each code is a single bit (1, 2, 4), so combined streams are sums such as LOCAL|REMOTE =
         * 3.
         */
        private final int code;

        AudioRecordType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search for an exact code; a combined mask such as 3, or an unknown code, returns
         * null, so callers holding OR'ed flags must test bits themselves.
         */
        public static AudioRecordType from(int code) {
            for (AudioRecordType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 伴奏混音模式，ordinal 传给底层
     */
    public enum LVAudioMixingMode {
        /** 伴奏替换麦克风 */
        REPLACE_MIC,
        /** 伴奏与麦克风一起推送并本地播放 */
        SEND_AND_PLAYOUT
    }

    /**
     * 摄像头位置，value 为 Camera.CameraInfo 的 facing
     */
    public enum LVRTCCameraPosition {
        FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT),
        BACK(Camera.CameraInfo.CAMERA_FACING_BACK),
        EXTERNAL(2);

        /**
         * CaptureClient compares this value with Camera.CameraInfo.facing when it picks a camera
         * by facing.
         */
        private final int value;

        LVRTCCameraPosition(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * 视频旋转角度
     */
    public enum LVVideoRotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270);

        /**
         * Holds degrees rather than the ordinal, so ROTATION_90.rotation() returns 90.
         */
        private final int rotation;

        LVVideoRotation(int rotation) {
            this.rotation = rotation;
        }

        public int rotation() {
            return rotation;
        }
    }

    /**
     * 3A(AEC/NS) 模式，ordinal 传给底层，顺序不可变
     */
    public enum Audio3AMode {
        HARDWARE,
        SOFTWARE
    }

    /**
     * 录制类型，ordinal 传给底层
     */
    public enum LVRecordType {
        /** 音频和视频 */
        AUDIO_AND_VIDEO,
        /** 只录音频 */
        AUDIO_ONLY,
        /** 只录视频 */
        VIDEO_ONLY
    }

    /**
     * 音频编码模式，ordinal 传给底层
     */
    public enum LVAudioEncoderMode {
        DEFAULT
    }
}

/*
 * Mutable value object that carries room-join settings: callers fill it through setters, readers
 * use getters, and toString prints every field for logging. The encoder and decoder flags use -1
 * for default, 0 for hardware and 1 for software coding. No setter validates its argument.
 */
package com.lanvitor.rtc.internal.entity;

import com.lanvitor.rtc.entity.LVExternalAudioConfig;

/**
 * 进房间参数
 */
public class LVEnterRoomParams {
    /**
     * The room and user ids are stored as given; a null id prints as the text null inside the
     * quotes of toString.
     */
    private String roomId;
    private boolean host;
    private String userId;
    /**
     * audioOnly and host both start as false.
     */
    private boolean audioOnly;
    private int encoderFlag = -1; // -1 默认，0 硬编，1 软编
    private int decoderFlag = -1; // -1 默认，0 硬解，1 软解
    /**
     * Both timeouts start at -1, the same initial value as the coding flags, and their setters
     * store any number unchecked.
     */
    private int signalTimeoutSec = -1;
    private int mediaTimeoutSec = -1;
    /**
     * When left null, getExternalAudioConfig also returns null, which means no external audio.
     */
    private LVExternalAudioConfig externalAudioConfig; // null 表示不使用外部音频

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public int getEncoderFlag() {
        return encoderFlag;
    }

    public void setEncoderFlag(int encoderFlag) {
        this.encoderFlag = encoderFlag;
    }

    public int getDecoderFlag() {
        return decoderFlag;
    }

    public void setDecoderFlag(int decoderFlag) {
        this.decoderFlag = decoderFlag;
    }

    public int getSignalTimeoutSec() {
        return signalTimeoutSec;
    }

    public void setSignalTimeoutSec(int signalTimeoutSec) {
        this.signalTimeoutSec = signalTimeoutSec;
    }

    public int getMediaTimeoutSec() {
        return mediaTimeoutSec;
    }

    public void setMediaTimeoutSec(int mediaTimeoutSec) {
        this.mediaTimeoutSec = mediaTimeoutSec;
    }

    public LVExternalAudioConfig getExternalAudioConfig() {
        return externalAudioConfig;
    }

    public void setExternalAudioConfig(LVExternalAudioConfig externalAudioConfig) {
        this.externalAudioConfig = externalAudioConfig;
    }

    @Override
    public String toString() {
        // The two ids are quoted so an empty string can be told apart from a missing one in logs;
        // externalAudioConfig prints through its own toString, or as null.
        return "LVEnterRoomParams{" +
                "roomId='" + roomId + '\'' +
                ", host=" + host +
                ", userId='" + userId + '\'' +
                ", audioOnly=" + audioOnly +
                ", encoderFlag=" + encoderFlag +
                ", decoderFlag=" + decoderFlag +
                ", signalTimeoutSec=" + signalTimeoutSec +
                ", mediaTimeoutSec=" + mediaTimeoutSec +
                ", externalAudioConfig=" + externalAudioConfig +
                '}';
    }
}

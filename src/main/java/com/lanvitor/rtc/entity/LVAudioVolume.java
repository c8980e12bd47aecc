/*
 * Plain holder pairing a user id with a volume; toString prints both fields for logs.
 */
package com.lanvitor.rtc.entity;

/**
 * 用户音量
 */
public class LVAudioVolume {
    public String userId;
    public int volume;

    public LVAudioVolume(String userId, int volume) {
        this.userId = userId;
        this.volume = volume;
    }

    @Override
    public String toString() {
        return "LVAudioVolume{" +
                "userId='" + userId + '\'' +
                ", volume=" + volume +
                '}';
    }
}

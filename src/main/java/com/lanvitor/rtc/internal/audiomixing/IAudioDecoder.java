/*
 * Controls mixing a music file into the audio. A track is started from a Uri or file path with a
 * mixing mode and loop count. While it plays it can be paused, resumed, seeked by percentage and
 * given a new volume or mode, and its length and position can be read until it is stopped.
 */
package com.lanvitor.rtc.internal.audiomixing;

import android.net.Uri;

import com.lanvitor.rtc.LVConstants;

/**
 * 伴奏（音乐文件混音）接口。返回 int 的方法：0 成功，负数失败。
 */
public interface IAudioDecoder {

    int startAudioMixing(Uri uri, LVConstants.LVAudioMixingMode mode, int loopCount);

    int startAudioMixing(String path, LVConstants.LVAudioMixingMode mode, int loopCount);

    void setAudioMixingMode(LVConstants.LVAudioMixingMode mode);

    /** 伴奏音量 0..100 */
    int getAudioMixingVolume();

    int adjustAudioMixingVolume(int volume);

    /** 伴奏总时长，毫秒 */
    long getAudioMixingTotalLength();

    /** 当前播放位置，毫秒 */
    long getAudioMixingCurrentPosition();

    int stopAudioMixing();

    int pauseAudioMixing();

    int resumeAudioMixing();

    /** @param percent 0..100，总时长的百分比 */
    int setAudioMixingPosition(int percent);
}

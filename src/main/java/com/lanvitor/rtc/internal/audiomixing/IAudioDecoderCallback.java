package com.lanvitor.rtc.internal.audiomixing;

/**
 * 伴奏进度与结束回调，在解码线程上调用。
 */
public interface IAudioDecoderCallback {

    /** @param msec 当前播放位置，毫秒 */
    void audioMixerCurrentPlayingTime(int msec);

    /** 伴奏自然播放结束（非 stopAudioMixing 停止） */
    void audioMixerPlayerDidFinished();
}

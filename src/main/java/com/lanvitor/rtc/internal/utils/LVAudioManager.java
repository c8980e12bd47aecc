/*
 * Wraps the system AudioManager as a singleton tied to one context and logs each speakerphone
 * switch or mode change before passing it on.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.media.AudioManager;

import com.lanvitor.rtc.internal.src.Logging;

/**
 * 应用的 AudioManager: 扬声器开关和音频模式.
 */
public class LVAudioManager {

    private static final String TAG = "LVAudioManager";
    private static LVAudioManager sInstance;

    private final Context mContext;
    private final AudioManager mAudioManager;

    private LVAudioManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized LVAudioManager getInstance(Context context) {
        // The instance is cached under the application context when there is one, so callers that
        // pass different Activity contexts share one instance.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different resolved context replaces the cached instance. synchronized keeps the check
        // and the replacement atomic.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new LVAudioManager(app);
        }
        return sInstance;
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void setSpeakerphoneOn(boolean on) {
        Logging.d(TAG, "setSpeakerphoneOn: " + on);
        mAudioManager.setSpeakerphoneOn(on);
    }

    /**
     * 切换音频模式, 只接受 MODE_NORMAL .. MODE_IN_COMMUNICATION.
     */
    public void changeAudioMode(int mode) {
        // Only MODE_NORMAL (0) through MODE_IN_COMMUNICATION (3) pass. MODE_CURRENT, MODE_INVALID
        // or a value such as 9 is logged as an error, and the system mode stays as it was.
        if (mode < AudioManager.MODE_NORMAL || mode > AudioManager.MODE_IN_COMMUNICATION) {
            Logging.e(TAG, "changeAudioMode: ignored mode " + mode);
            return;
        }
        Logging.d(TAG, "changeAudioMode: " + mode);
        mAudioManager.setMode(mode);
    }
}

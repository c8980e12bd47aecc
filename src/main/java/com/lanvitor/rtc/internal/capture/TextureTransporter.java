/*
 * Forwards rendered output textures to the engine for publishing while started. The renderer calls
 * onOutputFrame on its GL thread, and each frame is sent with the SEI string that the registered
 * callback supplies at that moment, or with none if no callback is set. start and stop only flip a
 * flag, so frames that arrive while stopped are dropped.
 */
package com.lanvitor.rtc.internal.capture;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.internal.src.Logging;

/**
 * 纹理输入时本地渲染的输出：把每个输出纹理连同 SEI 交给 {@link LVRTCEngine#sendVideoFrame(int, int, int, float[], long, String)}。
 */
public class TextureTransporter {
    private static final String TAG = "TextureTransporter";
    private final LVRTCEngine mEngine;
    /**
     * Volatile because it is set from a caller thread and read on the GL thread for each frame.
     */
    private volatile LVRTCCallback mLiveRoomCallback;
    private volatile boolean mWorking;

    /**
     * @param width  初始输出宽度(实际尺寸随每帧给出)
     * @param height 初始输出高度
     */
    public TextureTransporter(LVRTCEngine engine, int width, int height) {
        mEngine = engine;
        Logging.d(TAG, "create " + width + "x" + height);
    }

    public void setLiveRoomCallback(LVRTCCallback callback) {
        mLiveRoomCallback = callback;
    }

    public void start() {
        mWorking = true;
    }

    public void stop() {
        mWorking = false;
    }

    public boolean isWorking() {
        return mWorking;
    }

    /**
     * 在渲染的 GL 线程调用，其上下文为当前上下文。
     *
     * @param textureId width x height 的 RGB 纹理(已旋转)
     */
    public void onOutputFrame(int textureId, int width, int height, long timestampNs) {
        if (!mWorking) {
            return;
        }
        // Reading the volatile field once means a concurrent setLiveRoomCallback(null) cannot
        // clear it between the null check and the call.
        LVRTCCallback callback = mLiveRoomCallback;
        // Nanoseconds become milliseconds by integer division, e.g. 33,366,666 ns gives 33 ms; no
        // matrix is passed for the texture.
        mEngine.sendVideoFrame(width, height, textureId, null, timestampNs / 1000000,
                callback != null ? callback.onMediaSideInfoInPublishVideoFrame() : null);
    }
}

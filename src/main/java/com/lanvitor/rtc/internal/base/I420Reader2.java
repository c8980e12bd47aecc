/*
 * Turns rendered textures into I420 frames for listeners. On the GL thread, onOutputFrame reads
 * the texture into an RGBA buffer through a framebuffer it keeps, then posts conversion to a
 * HandlerThread. The worker converts into one shared I420Frame and passes it to each listener in
 * turn. mConverting lets one frame be in flight at a time. start and stop create and quit the
 * worker, and the first GL call after stop deletes the framebuffer.
 */
package com.lanvitor.rtc.internal.base;

import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.YuvHelper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 渲染输出到 I420：在渲染的 GL 线程读回 RGBA 纹理，在自己的线程转换为 {@link I420Frame} 并交给监听者。
 * 上一帧尚在转换时新帧被丢弃。
 */
public class I420Reader2 {
    private static final String TAG = "I420Reader2";
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the worker
     * iterates.
     */
    private final List<Frame.Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * True from readback until convert finishes or posting fails; while set, new frames are
     * dropped.
     */
    private final AtomicBoolean mConverting = new AtomicBoolean();
    /**
     * The same object is handed out every frame, so listeners must copy whatever they keep beyond
     * onNewFrame.
     */
    private final I420Frame mFrame = new I420Frame();
    private HandlerThread mThread;
    /**
     * Read without locking from the GL and worker threads; null means stopped.
     */
    private volatile Handler mHandler;
    // 以下只在 GL 线程使用
    private int mFrameBufferId;
    private ByteBuffer mRgba;

    public I420Reader2(int width, int height) {
        // strideY equals width, so Y rows are packed with no padding.
        mFrame.resize(width, height, width);
    }

    public void addFrameListener(Frame.Listener listener) {
        mListeners.add(listener);
    }

    public void removeFrameListener(Frame.Listener listener) {
        mListeners.remove(listener);
    }

    public synchronized void start() {
        if (mThread != null) {
            return;
        }
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        Logging.d(TAG, "start " + mFrame.width() + "x" + mFrame.height());
    }

    public synchronized void stop() {
        if (mThread == null) {
            return;
        }
        mHandler = null;
        // quitSafely still runs conversions already posted; convert sees mHandler null and
        // returns, clearing mConverting.
        mThread.quitSafely();
        mThread = null;
        Logging.d(TAG, "stop");
    }

    public boolean isWorking() {
        return mHandler != null;
    }

    /**
     * 在渲染的 GL 线程调用，其上下文为当前上下文。
     *
     * @param textureId width x height 的 RGB GL_TEXTURE_2D 纹理
     */
    public void onOutputFrame(int textureId, int width, int height, long timestampNs) {
        Handler handler = mHandler;
        if (handler == null) {
            // The framebuffer belongs to the GL context, so it is deleted here on the GL thread
            // rather than in stop.
            if (mFrameBufferId != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{mFrameBufferId}, 0);
                mFrameBufferId = 0;
            }
            return;
        }
        if (!mConverting.compareAndSet(false, true)) {
            return;
        }
        // Reallocated only when the size changes; 1280x720 needs 3686400 bytes.
        if (mRgba == null || mRgba.capacity() != width * height * 4) {
            mRgba = ByteBuffer.allocateDirect(width * height * 4);
        }
        mFrameBufferId = GlUtil.readPixels(mFrameBufferId, textureId, width, height, mRgba);
        // The in-flight buffer is not overwritten because mConverting blocks the next readback
        // until convert clears it.
        ByteBuffer rgba = mRgba;
        if (!handler.post(() -> convert(rgba, width, height, timestampNs))) {
            // post fails once the looper has quit; clearing the flag keeps later frames from being
            // dropped forever.
            mConverting.set(false);
        }
    }

    private void convert(ByteBuffer rgba, int width, int height, long timestampNs) {
        try {
            if (mHandler == null) {
                return;
            }
            if (mFrame.width() != width || mFrame.height() != height) {
                mFrame.resize(width, height, width);
            }
            // The negated stride walks the RGBA rows in reverse order, matching the bottom-up rows
            // that GL readback produces.
            YuvHelper.RGBAToI420(mFrame.data(), rgba, -width * 4, width, height);
            mFrame.rotationDegrees(0).timeStamp(timestampNs);
            for (Frame.Listener listener : mListeners) {
                // Rewound for every listener so each reads from the start even if an earlier one
                // moved the position.
                mFrame.data().rewind();
                listener.onNewFrame(mFrame);
            }
        } finally {
            // In finally so the flag clears even when stopped or when a listener throws.
            mConverting.set(false);
        }
    }
}

/*
 * Takes textures from a capture thread and passes them on as RGB texture buffers or, once I420
 * output has been requested, as I420 byte buffers. The first processTexture call captures the
 * caller's current EGL context and builds a GL thread and both drawers sharing it, so that call
 * must come from a thread with a GL context. Until a consumer converts a texture buffer to YUV,
 * each frame is copied through the FBO drawer and handed to onTexture. After that, frames go only
 * through the I420 drawer, whose results reach onBuffer.
 */
package com.lanvitor.rtc.internal.render;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import com.lanvitor.rtc.internal.src.HardwareVideoEncoder;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.RendererCommon;
import com.lanvitor.rtc.internal.src.TextureBufferImpl;
import com.lanvitor.rtc.internal.src.VideoFrame;
import com.lanvitor.rtc.internal.src.VideoFrame.I420Buffer;
import com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer;
import com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer.Type;
import com.lanvitor.rtc.internal.src.YuvConverter;

/**
 * 接收外部的纹理，输出RGB纹理和帧数据的类<br>
 * <strong>线程很重要，如果不在合适的线程使用，可能会崩溃。</strong><br><br>
 * 接受一帧数据{@link #processTexture(int, int, int, float[], long, String)}:<br>
 * 1.内部会创建一个{@link GlContextThread}里面有独立的线程用于处理当前事件
 * <br>2.将参数传给{@link LVFBODrawer#draw(int, int, int, float[], Type, long, String)}<br>
 * {@link LVFBODrawer}内部会创建一个新纹理和FBO，
 * 并且将输入的纹理绘制到了自己的纹理上
 * <br>
 * 3.将ID和参数传给 {@link #listener} 回调，如果纹理被使用完，<strong>请调用release()</strong>
 */

public class LVTextureProcessor {
    private static final String TAG = "LVTextureProcessor";

    private GlContextThread glContextThread;
    private LVFBODrawer fboDrawer;
    private LVI420Drawer i420Drawer;
    private OnProcessListener listener;
    private YuvConverter yuvConverter;
    /**
     * Guards the single FBO texture: only one texture buffer is handed out at a time.
     */
    private boolean isIdle = true;
    /**
     * Once set by the converter it is never cleared here, so every later frame takes the I420
     * path.
     */
    private volatile boolean requestYuv = false;

    /**
     * @param listener 结果回调
     */
    public LVTextureProcessor(OnProcessListener listener) {
        assert listener != null;
        this.listener = listener;
    }

    /**
     * 处理一帧纹理
     *
     * @param width     纹理宽度
     * @param height    纹理高度
     * @param id        输入纹理ID
     * @param matrix    纹理变换矩阵，可为null
     * @param timestamp 时间戳
     * @param sei       附加数据
     */
    public void processTexture(int width, int height, int id, float[] matrix, long timestamp, String sei) {
        synchronized (this) {
            if (glContextThread == null) {
                Logging.d(TAG, "OnTextureFrameCaptured, create handler in capture thread.");
                // The GL thread's shared context, the I420 drawer and the hardware encoder all
                // derive from whatever context is current on this calling thread.
                final EGLContext surfaceEglContext = EGL14.eglGetCurrentContext();
                HardwareVideoEncoder.setEGLContext(surfaceEglContext);
                glContextThread = new GlContextThread(surfaceEglContext);
                glContextThread.start();
                // Wrapping convert lets the processor notice that a consumer wants YUV data, which
                // switches later frames to the I420 drawer.
                yuvConverter = new YuvConverter() {
                    @Override
                    public I420Buffer convert(TextureBuffer inputTextureBuffer) {
                        requestYuv = true;
                        return super.convert(inputTextureBuffer);
                    }
                };
                i420Drawer = new LVI420Drawer();
                i420Drawer.init(surfaceEglContext, listener, glContextThread.getHandler());
                fboDrawer = new LVFBODrawer();
            }
        }
        // The I420 result arrives later through the listener's onBuffer, so nothing is passed to
        // onTexture here.
        if (requestYuv) {
            i420Drawer.draw(id, width, height, matrix, Type.RGB, timestamp, sei);
            return;
        }
        synchronized (this) {
            // The FBO drawer reuses one texture, so drawing again before the consumer is done
            // would overwrite the frame it still holds.
            if (!isIdle) {
                Logging.e(TAG, "Drop because of previous frame is processing.");
                return;
            }
            isIdle = false;
        }
        int fboTextureId = fboDrawer.draw(id, width, height, matrix, Type.RGB, timestamp, sei);
        VideoFrame.Buffer buffer = new TextureBufferImpl(width, height, Type.RGB,
                fboTextureId, matrix == null ? null : RendererCommon.convertMatrixToAndroidGraphicsMatrix(matrix),
                glContextThread.getHandler(), yuvConverter, () -> {
            synchronized (LVTextureProcessor.this) {
                isIdle = true;
            }
        });
        listener.onTexture(buffer, width, height, timestamp,sei);
    }

    public void stop() {
        HardwareVideoEncoder.setEGLContext(null);
        if (fboDrawer != null) {
            fboDrawer.dispose();
            fboDrawer = null;
        }
        if (i420Drawer != null) {
            i420Drawer.dispose();
            i420Drawer = null;
        }
        if (glContextThread != null) {
            if (yuvConverter != null) {
                // Posted ahead of glContextThread.stop so the converter is released on the GL
                // thread before its looper quits.
                glContextThread.getHandler().post(() -> {
                    yuvConverter.release();
                    yuvConverter = null;
                });
            }
            glContextThread.stop();
            glContextThread = null;
        }
        listener = null;
    }

    public interface OnProcessListener extends LVI420Drawer.I420Observer {
        void onTexture(VideoFrame.Buffer buffer, int width, int height, long timestamp, String sei);
    }
}

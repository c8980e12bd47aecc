/*
 * Runs a dedicated handler thread that owns an EGL context shared with the one given to the
 * constructor. start queues the context setup as the thread's first task. Every task posted later
 * through getHandler therefore runs with that context current on a dummy pbuffer surface. stop
 * queues the context's release and then quits the thread.
 */
package com.lanvitor.rtc.internal.render;

import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.lanvitor.rtc.internal.src.EglBase;
import com.lanvitor.rtc.internal.src.EglBase14;
import com.lanvitor.rtc.internal.src.EglBase14Impl;

/**
 * 操作OpenGl的线程，所有的操作都在此执行
 */

public class GlContextThread {
    private static final String TAG = "GlContextThread";
    private final EGLContext eglContext;
    private HandlerThread handlerThread;
    private Handler handler;
    private EglBase14 textureEglBase;

    public GlContextThread(final EGLContext eglContext) {
        this.eglContext = eglContext;
    }

    public synchronized void start() {
        handlerThread = new HandlerThread("thread2yuv", Process.THREAD_PRIORITY_DISPLAY);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        handler.post(() -> {
            textureEglBase = new EglBase14Impl(eglContext, EglBase.CONFIG_PIXEL_BUFFER);
            textureEglBase.createDummyPbufferSurface();
            textureEglBase.makeCurrent();
        });
    }

    public synchronized void stop() {
        if (handlerThread == null) {
            return;
        }
        // Posted before quitSafely so the release still runs on the GL thread before its looper
        // exits.
        handler.post(()->{
            textureEglBase.release();
        });
        handlerThread.quitSafely();
        handlerThread = null;
    }

    public synchronized Handler getHandler() {
        return handler;
    }
}

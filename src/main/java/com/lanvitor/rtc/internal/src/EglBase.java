/*
 * An EGL wrapper contract. A factory builds an EGL14-backed instance from an optional shared
 * context and one of the two attribute lists. Callers then attach a window surface or a 1x1
 * pbuffer surface, make it current, draw, swap and release. The pbuffer list asks for pbuffer
 * support, while the recordable list targets encoder or reader surfaces.
 */
package com.lanvitor.rtc.internal.src;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLExt;
import android.view.Surface;

/**
 * EGL 环境：一个上下文加至多一个绘制表面。
 */
public interface EglBase {
    /** RGBA8888、ES2、pbuffer 表面 */
    int[] CONFIG_PIXEL_BUFFER = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_NONE
    };
    /** RGBA8888、ES2、可录制(可输出到 MediaCodec/ImageReader 的 Surface) */
    int[] CONFIG_RECORDABLE = {
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1,
            EGL14.EGL_NONE
    };

    /**
     * @param sharedContext 共享的上下文，可为 null 或 EGL14.EGL_NO_CONTEXT
     */
    static EglBase14 createEgl14(EGLContext sharedContext, int[] configAttributes) {
        // The constructor already initializes the display and creates the context, so this throws
        // a RuntimeException if EGL setup fails.
        return new EglBase14Impl(sharedContext, configAttributes);
    }

    void createSurface(Surface surface);

    /** 创建 1x1 的 pbuffer 表面，用于无屏幕目标时 makeCurrent */
    void createDummyPbufferSurface();

    void makeCurrent();

    void detachCurrent();

    void swapBuffers();

    void swapBuffers(long timeStampNs);

    boolean hasSurface();

    void releaseSurface();

    void release();
}

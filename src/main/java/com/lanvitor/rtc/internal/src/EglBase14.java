package com.lanvitor.rtc.internal.src;

import android.opengl.EGLContext;

/**
 * 基于 EGL14 的 {@link EglBase}。
 */
public interface EglBase14 extends EglBase {
    EGLContext getEglContext();
}

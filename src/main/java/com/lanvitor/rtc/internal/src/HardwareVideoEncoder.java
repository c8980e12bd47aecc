package com.lanvitor.rtc.internal.src;

import android.opengl.EGLContext;

/**
 * 硬件编码器：保存纹理编码时共享的 EGL 上下文。
 */
public class HardwareVideoEncoder {
    private static volatile EGLContext sSharedContext;

    /**
     * @param context 采集线程的上下文，null 表示不再共享
     */
    public static void setEGLContext(EGLContext context) {
        sSharedContext = context;
    }
}

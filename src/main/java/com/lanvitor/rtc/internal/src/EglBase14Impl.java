package com.lanvitor.rtc.internal.src;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL14 实现：默认显示设备上的 ES2 上下文，可与外部上下文共享。
 */
public class EglBase14Impl implements EglBase14 {
    private static final String TAG = "EglBase14Impl";
    private EGLDisplay mEglDisplay;
    private final EGLConfig mEglConfig;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    public EglBase14Impl(EGLContext sharedContext, int[] configAttributes) {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw eglError("eglGetDisplay");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            throw eglError("eglInitialize");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw eglError("eglChooseConfig");
        }
        mEglConfig = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig,
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttributes, 0);
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw eglError("eglCreateContext");
        }
        Logging.d(TAG, "EGL context created, version " + version[0] + "." + version[1]);
    }

    private static RuntimeException eglError(String what) {
        return new RuntimeException(what + " failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    @Override
    public void createSurface(Surface surface) {
        checkNoSurface();
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (mEglSurface == EGL14.EGL_NO_SURFACE) {
            throw eglError("eglCreateWindowSurface");
        }
    }

    @Override
    public void createDummyPbufferSurface() {
        checkNoSurface();
        int[] attributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        mEglSurface = EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig, attributes, 0);
        if (mEglSurface == EGL14.EGL_NO_SURFACE) {
            throw eglError("eglCreatePbufferSurface");
        }
    }

    private void checkNoSurface() {
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("EglBase already released");
        }
        if (hasSurface()) {
            throw new RuntimeException("Already has an EGLSurface");
        }
    }

    @Override
    public void makeCurrent() {
        if (!hasSurface()) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw eglError("eglMakeCurrent");
        }
    }

    @Override
    public void detachCurrent() {
        if (!EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw eglError("eglMakeCurrent(detach)");
        }
    }

    @Override
    public void swapBuffers() {
        if (!hasSurface()) {
            throw new RuntimeException("No EGLSurface - can't swap buffers");
        }
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    @Override
    public void swapBuffers(long timeStampNs) {
        if (!hasSurface()) {
            throw new RuntimeException("No EGLSurface - can't swap buffers");
        }
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timeStampNs);
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    @Override
    public boolean hasSurface() {
        return mEglSurface != EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void releaseSurface() {
        if (hasSurface()) {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * 释放表面与上下文；只在本上下文为当前上下文时解绑，不影响本线程上其他人的上下文。
     */
    @Override
    public void release() {
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        releaseSurface();
        if (mEglContext.equals(EGL14.eglGetCurrentContext())) {
            detachCurrent();
        }
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        EGL14.eglTerminate(mEglDisplay);
        mEglContext = EGL14.EGL_NO_CONTEXT;
        mEglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    @Override
    public EGLContext getEglContext() {
        return mEglContext;
    }
}

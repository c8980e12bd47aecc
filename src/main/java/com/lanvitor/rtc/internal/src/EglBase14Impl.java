/*
 * Owns one EGL context on the default display and at most one surface. The constructor initializes
 * the display, takes the first matching config and creates an ES2 context. The surface methods
 * install a window or pbuffer surface, which makeCurrent and swapBuffers then use. release tears
 * down the surface, the binding, the context and the display in that order, and later release
 * calls return at once.
 */
package com.lanvitor.rtc.internal.src;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/** 默认显示设备上的 ES2 上下文，可与外部上下文共享 */
public class EglBase14Impl implements EglBase14 {
    private final EGLDisplay mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    private final EGLConfig mEglConfig;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;

    public EglBase14Impl(EGLContext sharedContext, int[] configAttributes) {
        // The version outputs go to throwaway arrays; only success matters here.
        if (!EGL14.eglInitialize(mEglDisplay, new int[2], 0, new int[2], 1)) {
            throw eglError("eglInitialize");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested, and either a false return or zero matches counts as
        // failure.
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0) {
            throw eglError("eglChooseConfig");
        }
        mEglConfig = configs[0];
        mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig,
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            throw eglError("eglCreateContext");
        }
    }

    private static RuntimeException eglError(String what) {
        // The EGL error code is read right after the failing call, so the hex code in the message
        // still refers to that call.
        return new RuntimeException(what + " failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    @Override
    public void createSurface(Surface surface) {
        setSurface(EGL14.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, new int[]{EGL14.EGL_NONE}, 0));
    }

    @Override
    public void createDummyPbufferSurface() {
        setSurface(EGL14.eglCreatePbufferSurface(mEglDisplay, mEglConfig,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0));
    }

    /**
     * mEglSurface is overwritten without destroying an existing surface, so call releaseSurface
     * before creating another one.
     */
    private void setSurface(EGLSurface surface) {
        if (surface == EGL14.EGL_NO_SURFACE) {
            throw eglError("eglCreateSurface");
        }
        mEglSurface = surface;
    }

    @Override
    public void makeCurrent() {
        // Without a surface this throws before reaching EGL.
        if (!hasSurface() || !EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw eglError("eglMakeCurrent");
        }
    }

    @Override
    public void detachCurrent() {
        if (!EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            throw eglError("eglMakeCurrent");
        }
    }

    @Override
    public void swapBuffers() {
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    @Override
    public void swapBuffers(long timeStampNs) {
        // The presentation time is set on the surface before the swap, so the frame queued by that
        // swap carries it, for example into an encoder input surface.
        EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, timeStampNs);
        swapBuffers();
    }

    @Override
    public boolean hasSurface() {
        return mEglSurface != EGL14.EGL_NO_SURFACE;
    }

    @Override
    public void releaseSurface() {
        if (hasSurface()) {
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            // Resetting to EGL_NO_SURFACE makes repeated calls no-ops, and makeCurrent refuses
            // until a new surface is created.
            mEglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /** 只在本上下文为当前上下文时解绑 */
    @Override
    public void release() {
        if (mEglContext == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        releaseSurface();
        // Detaching only when this context is current on the calling thread leaves any other bound
        // context alone.
        if (mEglContext.equals(EGL14.eglGetCurrentContext())) {
            detachCurrent();
        }
        EGL14.eglDestroyContext(mEglDisplay, mEglContext);
        EGL14.eglTerminate(mEglDisplay);
        // Marking the context gone makes a second release return at the first check.
        mEglContext = EGL14.EGL_NO_CONTEXT;
    }

    @Override
    public EGLContext getEglContext() {
        return mEglContext;
    }
}

/*
 * Holds the display settings for one user's video. The uid, the container and the local-preview
 * flag are fixed at construction. Content mode, horizontal flip, overlay ordering and an optional
 * caller SurfaceView are set through setters that return this, so calls can be chained. The object
 * only stores values and does not touch any view itself.
 */
package com.lanvitor.rtc.render;

import android.view.SurfaceView;
import android.view.ViewGroup;

import com.lanvitor.rtc.internal.render.LVDisplaySurfaceView;

/**
 * 显示视图：把一个用户(或本地预览)的视频显示在容器里，通过 LVRTCEngine.addDisplayView 加入。
 * 未设置 SurfaceView 时，SDK 在容器里创建一个铺满的 SurfaceView。
 */
public class LVDisplayView {
    /** 等比缩放铺满，超出部分裁掉 */
    public static final int CONTENT_MODE_SCALE_ASPECT_FILL = 0;
    /** 等比缩放完整显示，留黑边 */
    public static final int CONTENT_MODE_SCALE_ASPECT_FIT = 1;
    /** 拉伸铺满 */
    public static final int CONTENT_MODE_SCALE_TO_FILL = 2;

    private final String mUid;
    private final ViewGroup mLayoutContainer;
    private final boolean mIsLocalPreviewView;
    /**
     * Aspect fill until setContentMode changes it.
     */
    private int mContentMode = CONTENT_MODE_SCALE_ASPECT_FILL;
    private boolean mIsFlippedHorizontally;
    private boolean mIsZOrderMediaOverlay;
    /**
     * Changed only through setSurfaceView; passing null returns it to the unset state.
     */
    private SurfaceView mSurfaceView;

    /**
     * @param uid                用户 id(本地预览为自己的 id)
     * @param layoutContainer    放视频的容器
     * @param isLocalPreviewView 是否本地摄像头预览
     */
    public LVDisplayView(String uid, ViewGroup layoutContainer, boolean isLocalPreviewView) {
        // Neither uid nor container is checked for null here.
        mUid = uid;
        mLayoutContainer = layoutContainer;
        mIsLocalPreviewView = isLocalPreviewView;
    }

    public String getUid() {
        return mUid;
    }

    public ViewGroup getLayoutContainer() {
        return mLayoutContainer;
    }

    public boolean isLocalPreviewView() {
        return mIsLocalPreviewView;
    }

    public int getContentMode() {
        return mContentMode;
    }

    /** @param contentMode CONTENT_MODE_* */
    public LVDisplayView setContentMode(int contentMode) {
        // Stored as given, with no range check, so any int outside the CONTENT_MODE_* constants is
        // kept as it is.
        mContentMode = contentMode;
        return this;
    }

    public boolean isFlippedHorizontally() {
        return mIsFlippedHorizontally;
    }

    /** 左右翻转显示(本地前置预览本身已是镜像，翻转后为非镜像) */
    public LVDisplayView setFlippedHorizontally(boolean flippedHorizontally) {
        mIsFlippedHorizontally = flippedHorizontally;
        return this;
    }

    public boolean isZOrderMediaOverlay() {
        return mIsZOrderMediaOverlay;
    }

    /** SDK 创建的 SurfaceView 是否放在其他 SurfaceView 之上(如小窗) */
    public LVDisplayView setZOrderMediaOverlay(boolean zOrderMediaOverlay) {
        mIsZOrderMediaOverlay = zOrderMediaOverlay;
        return this;
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    /** 使用调用方自己的 SurfaceView 显示，SDK 不再创建 */
    public LVDisplayView setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        return this;
    }

    /**
     * 调用方创建的视图不带 SDK 的 SurfaceView，总为 null；SDK 的 SurfaceView 记在内部的视图信息里。
     */
    public LVDisplaySurfaceView getDisplaySurfaceView() {
        return null;
    }

    @Override
    public String toString() {
        // Leaves out the container and the surface view, so two views that differ only there print
        // the same.
        return "LVDisplayView{uid=" + mUid + ", local=" + mIsLocalPreviewView + ", contentMode=" + mContentMode
                + ", flip=" + mIsFlippedHorizontally + ", zOrderMediaOverlay=" + mIsZOrderMediaOverlay + "}";
    }
}

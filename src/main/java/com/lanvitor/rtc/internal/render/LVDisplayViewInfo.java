/*
 * Record kept by the SDK for one display view: the uid it shows, whether it is the local preview,
 * layout and display options, its container and SurfaceView, and the LVVideoRenderer that draws
 * into it. It stores whatever its setters receive, without checks. The boolean setters share their
 * getters' names and differ only by taking an argument, e.g. isLocalPreviewView(true) sets the
 * flag.
 */
package com.lanvitor.rtc.internal.render;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * 一个已加入的显示视图：调用方的设置、SDK 创建的 SurfaceView 和它的渲染器。
 */
public class LVDisplayViewInfo {
    private String mUid;
    private int mContentMode;
    private boolean mIsLocalPreviewView;
    /**
     * Two surface view fields are kept: this one is typed as the SDK subclass and mSurfaceView as
     * a plain SurfaceView. The class does not link the two.
     */
    private LVDisplaySurfaceView mDisplaySurfaceView;
    private ViewGroup mLayoutContainer;
    private boolean mIsFlippedHorizontally;
    private boolean mIsZOrderMediaOverlay;
    private SurfaceView mSurfaceView;
    /**
     * The Context the view was created with; it stays reachable for as long as this record is.
     */
    private Context mDisplayContext;
    private LVVideoRenderer mDisplayRender;

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public int getContentMode() {
        return mContentMode;
    }

    public void setContentMode(int contentMode) {
        mContentMode = contentMode;
    }

    public boolean isLocalPreviewView() {
        return mIsLocalPreviewView;
    }

    public void isLocalPreviewView(boolean isLocalPreviewView) {
        mIsLocalPreviewView = isLocalPreviewView;
    }

    public LVDisplaySurfaceView getDisplaySurfaceView() {
        return mDisplaySurfaceView;
    }

    public void setDisplaySurfaceView(LVDisplaySurfaceView displaySurfaceView) {
        mDisplaySurfaceView = displaySurfaceView;
    }

    public ViewGroup getLayoutContainer() {
        return mLayoutContainer;
    }

    public void setLayoutContainer(ViewGroup layoutContainer) {
        mLayoutContainer = layoutContainer;
    }

    public boolean isFlippedHorizontally() {
        return mIsFlippedHorizontally;
    }

    public void isFlippedHorizontally(boolean flippedHorizontally) {
        mIsFlippedHorizontally = flippedHorizontally;
    }

    public boolean isZOrderMediaOverlay() {
        return mIsZOrderMediaOverlay;
    }

    public void isZOrderMediaOverlay(boolean zOrderMediaOverlay) {
        mIsZOrderMediaOverlay = zOrderMediaOverlay;
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    public Context getDisplayContext() {
        return mDisplayContext;
    }

    public void setDisplayContext(Context displayContext) {
        mDisplayContext = displayContext;
    }

    public LVVideoRenderer getDisplayRender() {
        return mDisplayRender;
    }

    public void setDisplayRender(LVVideoRenderer displayRender) {
        mDisplayRender = displayRender;
    }

    @Override
    public String toString() {
        // Prints only uid, the local flag, content mode, container and SurfaceView; flip, z-order,
        // context and renderer are left out.
        return "LVDisplayViewInfo{uid=" + mUid + ", local=" + mIsLocalPreviewView + ", contentMode=" + mContentMode
                + ", container=" + mLayoutContainer + ", surfaceView=" + mSurfaceView + "}";
    }
}

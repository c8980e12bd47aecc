/*
 * Connects camera capture, a local preview renderer and per-user remote renderers to their
 * on-screen surfaces and to the RTC engine. The capture client reports its size and orientation
 * through a callback; that callback updates the local preview renderer and creates the local
 * display view on the main thread. The local renderer draws to its display surface and also writes
 * into an output surface: either an I420 reader, whose frames come back through onNewFrame and go
 * to the engine's sendVideoFrame, or a texture transporter. Remote I420 buffers arrive through
 * onDisplayFrame, are copied into a reusable frame for each uid, and are passed to that uid's
 * renderer. Display views are kept in a uid-keyed map guarded by mMapLock, and each surface's
 * lifecycle is followed by an inner holder callback. The live client, AV config and texture-input
 * flag must be set before the local preview view is added, because that is the only point where
 * the output surface is chosen.
 */
package com.lanvitor.rtc.internal.capture;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.callback.LVSnapshotCallback;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.internal.base.Frame;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.base.I420Reader2;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.listener.LVVideoFrameCaptureCallback;
import com.lanvitor.rtc.internal.render.LVDisplaySurfaceView;
import com.lanvitor.rtc.internal.render.LVDisplayViewInfo;
import com.lanvitor.rtc.internal.render.LVVideoRenderer;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LMEngineLogger;
import com.lanvitor.rtc.internal.utils.LVDirectionUtils;
import com.lanvitor.rtc.render.LVDisplayView;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements Frame.Listener so that the I420 reader set up in setUpI420Reader can deliver each
 * encoded-size local frame back to onNewFrame.
 */
public class CaptureRenderProxy implements Frame.Listener {

    private static final String TAG = "CaptureRenderProxy";

    private Context mContext;

    /**
     * The value -1 means no explicit camera id was chosen; setCameraCapture switches by id only
     * when this differs from -1, and resetConfig puts it back to -1.
     */
    private int mCameraId = -1;
    /**
     * The stored facing is applied to each new capture client in setCameraCapture. Its FRONT test
     * is what the renderer receives through sendCameraFacing.
     */
    private int mCameraFacing = LVConstants.LVRTCCameraPosition.FRONT.value();
    private CaptureClient mCameraCapture;

    private I420Reader2 mI420Reader;

    /**
     * Both values stay at -1 until the first capture-params report.
     * setUpLocalRenderAndDisplaySurface compares against them to skip repeated sizes, and
     * stopCapture resets them so that the next capture's first report counts as a change.
     */
    private volatile int mCaptureRealWidth = -1, mCaptureRealHeight = -1;
    /**
     * Both rotations store 360 minus the degree passed in, for example 90 becomes 270 and 0
     * becomes 360. They are resent to the local renderer whenever it is configured or its surface
     * changes.
     */
    private int mOutputVideoRotation = LVConstants.LVVideoRotation.ROTATION_0.rotation();
    private int mLocalVideoRotation = LVConstants.LVVideoRotation.ROTATION_0.rotation();
    private boolean mVideoEnable = true;
    private LVAVConfig mAVConfig;
    /**
     * Chooses the local renderer's output surface in checkAndSetRenderOutputSurface: false selects
     * the I420 reader path, true selects the texture transporter.
     */
    private boolean mIsTextureInput = false;
    /**
     * Bound to the main looper. It runs the deferred creation of the local display view and the
     * snapshot results, and release() clears it so that nothing posted runs after teardown.
     */
    private Handler mHandler;

    private LVJNIBridge mRtcContext;
    private LVRTCEngine mLiveClient;
    private TextureTransporter mTextureTransporter;

    /**
     * The map is concurrent, but scan-then-put in addDisplayView and find-then-remove in both
     * removeDisplayView overloads must be atomic as a whole, so those sequences hold this lock.
     */
    private final Object mMapLock = new Object();
    /**
     * key: uid
     */
    private Map<String, LVDisplayViewInfo> mDisplayViewMap = new ConcurrentHashMap<>();
    /**
     * A single renderer for the local camera. It is created by the first local addDisplayView and
     * reused by later ones until release() or removeDisplayView(String) clears it.
     */
    private LVVideoRenderer mLocalPreviewRenderer;
    private LVRTCCallback mLiveRoomCallback;
    private LVRenderCallback mLVRenderCallback;
    private LVVideoFrameCaptureCallback mCaptureCallback;
    private boolean mAutoRotateEnable = true;

    /**
     * Holds one reusable I420Frame for each remote uid, so that each incoming buffer is copied
     * into the same frame instead of a new allocation.
     */
    private final Map<String, I420Frame> remoteFrames = new ConcurrentHashMap<>();

    public CaptureRenderProxy(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A null config is ignored and the previous one is kept. When the local renderer already
     * exists, the new encode size and frame rate are pushed to it right away.
     */
    public void setAVConfig(LVAVConfig avConfig) {
        log("setAVConfig  config: " + (avConfig == null ? "null" : avConfig.toString()));
        if (avConfig == null) return;
        mAVConfig = avConfig;
        // if mLocalPreviewRenderer has been created, the output w & h should change
        if (mLocalPreviewRenderer != null) {
            int w = mAVConfig.getVideoEncodeWidth();
            int h = mAVConfig.getVideoEncodeHeight();
            // set the output and the encode
            mLocalPreviewRenderer.sendOutputResolutionChange(w, h, false);
            mLocalPreviewRenderer.setOutputFps(mAVConfig.getVideoFrameRate());
        }
    }

    public void setLiveClient(LVRTCEngine client) {
        this.mLiveClient = client;
    }

    public void addDisplayView(Context context, LVDisplayView displayView) {
        log("addDisplayView  displayContext: " + context + ", displayView: " + displayView);
        if (displayView == null || context == null) {
            return;
        }
        // Must run before getWindowRotation is read further down, because that value comes from
        // the direction utility this initialises.
        initWindowRotation(context);

        LVDisplayViewInfo info;
        synchronized (mMapLock) {
            // skip if a display view with the same layout has already been set
            if (!mDisplayViewMap.isEmpty()) {
                for (LVDisplayViewInfo existingInfo : mDisplayViewMap.values()) {
                    if (existingInfo != null &&
                            existingInfo.getLayoutContainer() != null
                            && displayView.getLayoutContainer() != null
                            && existingInfo.getLayoutContainer() == displayView.getLayoutContainer()) {
                        log("addDisplayView   already has the same layout. don't need set anymore.");
                        return;
                    }
                }
            }

            info = handleDisplayViewInfo(context, displayView);
            // A view with an empty uid is never stored, so later lookups by uid in onDisplayFrame
            // and removeDisplayView(String) cannot find it.
            if (!TextUtils.isEmpty(displayView.getUid())) {
                mDisplayViewMap.put(displayView.getUid(), info);
            }
        }

        // make sure create preview renderer only once.
        LVVideoRenderer renderer;
        if (info.isLocalPreviewView()
                && mLocalPreviewRenderer != null) {
            // Reusing the renderer keeps the camera pipeline intact. Re-binding its render id lets
            // setUpLocalRenderAndDisplaySurface find this new entry in the map through
            // getRenderId().
            renderer = mLocalPreviewRenderer;
            mLocalPreviewRenderer.setRenderId(displayView.getUid());
        } else {
            // Each remote view, and the first local view, gets its own renderer with a delegate
            // tied to this info; only a local view's delegate forwards the preview texture to the
            // camera.
            renderer = new LVVideoRenderer(info.getUid(), new RenderDelegate(info));
            renderer.startWorking();
        }

        if (info.isLocalPreviewView()) {
            if (mLocalPreviewRenderer == null) {
                mLocalPreviewRenderer = renderer;
            }
            // Configures the output surface, rotation flags and callbacks before the local
            // rotation is sent, and only when the live client and config are already present.
            checkAndSetRenderOutputSurface();
            mLocalPreviewRenderer.sendLocalVideoRotate(mLocalVideoRotation);
        }
        renderer.sendIsHorizontalFlip(displayView.isFlippedHorizontally());
        info.setDisplayRender(renderer);
        // A caller-supplied SurfaceView is handed to the renderer immediately, using its current
        // size and window rotation. The registered callback then follows later surface changes.
        if (info.getSurfaceView() != null) {
            SurfaceHolder surfaceHolder = info.getSurfaceView().getHolder();
            int w = info.getSurfaceView().getWidth();
            int h = info.getSurfaceView().getHeight();
            renderer.sendDisplaySurfaceRotate(getWindowRotation());
            renderer.sendUpdateDisplaySurfaceSize(w, h);
            renderer.initPreviewWindowSurface(surfaceHolder.getSurface());
            renderer.setHasSetPreview(false);
            renderer.preparePreviewWindowSurfaceGL(false);
            DisplaySurfaceHolderCallback callback = new DisplaySurfaceHolderCallback(
                    info.getDisplayRender(), info.getSurfaceView());
            surfaceHolder.addCallback(callback);
        } else if (info.getDisplaySurfaceView() == null && !info.isLocalPreviewView()) {
            setDisplaySurfaceView(context, info);
        }
        renderer.sendContentMode(info.getContentMode());
        log("addDisplayView  end. mDisplayViewMap.size: " + mDisplayViewMap.size());
    }

    /**
     * Copies the public view's fields into internal display info and returns null for null inputs.
     * The renderer is attached afterwards by addDisplayView through setDisplayRender.
     */
    private LVDisplayViewInfo handleDisplayViewInfo(Context context, LVDisplayView displayView) {
        if (displayView == null || context == null) {
            return null;
        }
        LVDisplayViewInfo info = new LVDisplayViewInfo();
        info.setUid(displayView.getUid());
        info.setContentMode(displayView.getContentMode());
        info.isLocalPreviewView(displayView.isLocalPreviewView());
        info.setDisplaySurfaceView(displayView.getDisplaySurfaceView());
        info.setLayoutContainer(displayView.getLayoutContainer());
        info.isFlippedHorizontally(displayView.isFlippedHorizontally());
        info.isZOrderMediaOverlay(displayView.isZOrderMediaOverlay());
        info.setSurfaceView(displayView.getSurfaceView());
        info.setDisplayContext(context);
        return info;
    }

    /**
     * The holder callback is bound to info.getDisplayRender() at construction time, so the
     * renderer must already be attached to info; addDisplayView sets it before calling here.
     * Because this adds a view to the hierarchy, it runs either from addDisplayView or posted to
     * the main handler.
     */
    private void setDisplaySurfaceView(Context context, LVDisplayViewInfo info) {
        log("setDisplaySurfaceView  displayContext: " + context + ", displayViewInfo: " + info);
        if (info == null || info.getLayoutContainer() == null || context == null) {
            return;
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        LVDisplaySurfaceView displaySurfaceView = new LVDisplaySurfaceView(context);
        SurfaceHolder surfaceHolder = displaySurfaceView.getHolder();
        DisplaySurfaceHolderCallback callback = new DisplaySurfaceHolderCallback(info.getDisplayRender(),
                displaySurfaceView);
        surfaceHolder.addCallback(callback);
        info.setDisplaySurfaceView(displaySurfaceView);
        ViewGroup layoutContainer = info.getLayoutContainer();
        layoutContainer.addView(displaySurfaceView, params);
        displaySurfaceView.setZOrderMediaOverlay(info.isZOrderMediaOverlay());
        log("setDisplaySurfaceView  ok.  isLocal: " + info.isLocalPreviewView());
    }

    /**
     * Gets the capture client through getInstance on every start and configures it before
     * starting. A reader left stopped by stopCapture is restarted rather than recreated. Returns
     * true unconditionally.
     */
    public boolean startCapture() {
        log("startCapture call.");
        setCameraCapture();
        mCameraCapture.startCapture();
        if (mI420Reader != null && !mI420Reader.isWorking()) {
            mI420Reader.start();
        }
        return true;
    }

    /**
     * Returns false when no capture was started. The params callback is detached first, so a size
     * report arriving during teardown cannot run setUpLocalRenderAndDisplaySurface and restart the
     * renderer.
     */
    public boolean stopCapture() {
        log("stopCapture  start.");
        if (mCameraCapture == null) return false;
        mCameraCapture.setOnCaptureParamsUpdateCallback(null);
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.stopWorking();
        }
        // The reader is stopped but kept, so startCapture can restart it, while the transporter is
        // discarded and only recreated by checkAndSetRenderOutputSurface.
        if (mI420Reader != null) mI420Reader.stop();
        stopTextureTransporter();
        mCameraCapture.stopCapture();
        mCameraCapture = null;
        mCaptureRealWidth = -1;
        mCaptureRealHeight = -1;
        log("stopCapture  end.");
        return true;
    }

    /**
     * Releases the client but keeps the field; only stopCapture nulls it.
     */
    private void releaseCameraCapture() {
        if (mCameraCapture != null) {
            mCameraCapture.release();
        }
    }

    /**
     * Returns silently when the local renderer, live client or config is missing. Otherwise it
     * pushes every cached setting (fps, auto-rotate, output rotation, facing, callbacks) and then
     * selects the output surface by mIsTextureInput.
     */
    private void checkAndSetRenderOutputSurface() {
        if (mLocalPreviewRenderer == null) return;
        if (mLiveClient == null) return;

        if (mAVConfig == null) return;
        int w = mAVConfig.getVideoEncodeWidth();
        int h = mAVConfig.getVideoEncodeHeight();
        log("checkAndSetRenderOutputSurface  w: " + w + ", h: " + h);
        mLocalPreviewRenderer.setOutputFps(mAVConfig.getVideoFrameRate());
        mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
        mLocalPreviewRenderer.sendOutputVideoRotate(mOutputVideoRotation);
        mLocalPreviewRenderer.sendCameraFacing(mCameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value());
        mLocalPreviewRenderer.sendRenderCallback(mLVRenderCallback);
        mLocalPreviewRenderer.sendFrameCaptureCallback(mCaptureCallback);
        if (!mIsTextureInput) {
            setUpI420Reader(w, h);
            mLocalPreviewRenderer.setOutputSurface(mI420Reader);
        } else {
            // The transporter is created once at encode size and reused on later calls; it is only
            // started when it is not already working.
            if (mTextureTransporter == null) {
                mTextureTransporter = new TextureTransporter(mLiveClient, w, h);
                if (mLiveRoomCallback != null) {
                    mTextureTransporter.setLiveRoomCallback(mLiveRoomCallback);
                }
            }
            mLocalPreviewRenderer.setOutputSurface(mTextureTransporter);
            if (!mTextureTransporter.isWorking()) {
                mTextureTransporter.start();
            }
        }
        // videoRenderer's setOutputResolution  must call after set output size.
        mLocalPreviewRenderer.setOutputInitResolution(w, h);
    }

    /**
     * Replaces any previous reader, which is stopped and unsubscribed, with one sized to the
     * encode width and height. This object is registered as its frame listener so frames reach
     * onNewFrame.
     */
    private void setUpI420Reader(int w, int h) {
        if (mLiveClient == null) return;
        stopI420Reader();
        mI420Reader = new I420Reader2(w, h);
        mI420Reader.addFrameListener(this);
        if (!mI420Reader.isWorking()) {
            mI420Reader.start();
        }
    }


    /**
     * Returns false when the facing is unchanged or is not BACK, FRONT or EXTERNAL. For example,
     * switching FRONT to BACK returns true, and asking for BACK again returns false. The
     * renderer's switching flag set here is cleared when the capture next reports its parameters.
     */
    public boolean switchCameraWithFacing(int cameraFacing) {
        log("switchCameraWithFacing  cameraFacing: " + cameraFacing);
        if (mCameraFacing != cameraFacing) {
            if (cameraFacing == LVConstants.LVRTCCameraPosition.BACK.value()
                    || cameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value()
                    || cameraFacing == LVConstants.LVRTCCameraPosition.EXTERNAL.value()) {
                if (mLocalPreviewRenderer != null) {
                    mLocalPreviewRenderer.setCameraSwitching(true);
                    mLocalPreviewRenderer.sendCameraFacing(cameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value());
                }

                if (mCameraCapture != null) {
                    mCameraCapture.switchCameraWithFacing(cameraFacing, true);
                }
                // The facing is stored even without an active capture, so the next
                // setCameraCapture applies it.
                mCameraFacing = cameraFacing;
                return true;
            }
        }
        return false;
    }

    public void enableVideo(boolean enable) {
        log("enableVideo  enable: " + enable);
        this.mVideoEnable = enable;
    }

    /**
     * Read only by checkAndSetRenderOutputSurface, so changing it after the local preview view was
     * added does not change the output path.
     */
    public void isTextureInput(boolean isTextureInput) {
        this.mIsTextureInput = isTextureInput;
    }

    /**
     * The handler is cleared first so that posted view creation or snapshot delivery cannot run
     * against released objects. Only local renderer state and the map are torn down here; the
     * cached rotations and callbacks stay.
     */
    public void release() {
        log("release start.");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        stopI420Reader();
        stopTextureTransporter();
        releaseCameraCapture();
        resetConfig();
        mLiveClient = null;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.release();
            mLocalPreviewRenderer = null;
        }
        synchronized (mMapLock) {
            if (mDisplayViewMap != null) {
                // The local preview renderer was released above; remote renderers go with it.
                for (LVDisplayViewInfo info : mDisplayViewMap.values()) {
                    if (info.getDisplayRender() != null && !info.isLocalPreviewView()) {
                        info.getDisplayRender().release();
                    }
                }
                mDisplayViewMap.clear();
            }
        }
    }

    private void stopTextureTransporter() {
        if (mTextureTransporter != null) {
            mTextureTransporter.stop();
            mTextureTransporter = null;
        }
    }

    /**
     * Unsubscribing this listener keeps a stopped reader from delivering further frames to
     * onNewFrame.
     */
    private void stopI420Reader() {
        if (mI420Reader != null) {
            mI420Reader.stop();
            mI420Reader.removeFrameListener(this);
            mI420Reader = null;
        }
    }

    /**
     * Resets only the camera id, config, video flag and facing; rotations, the texture-input flag
     * and callbacks keep their values.
     */
    private void resetConfig() {
        mCameraId = -1;
        mAVConfig = null;
        mVideoEnable = true;
        mCameraFacing = LVConstants.LVRTCCameraPosition.FRONT.value();
    }

    /**
     * Capture size comes from the config when present. The facing is applied first and then an
     * explicit id when one was set, both with the false flag.
     */
    private void setCameraCapture() {
        mCameraCapture = CaptureClient.getInstance(mContext);
        if (mAVConfig != null) {
            mCameraCapture.setCaptureResolution(mAVConfig.getVideoCaptureWidth(),
                    mAVConfig.getVideoCaptureHeight());
            mCameraCapture.isCaptureAdapter(false);
        }
        if (mCameraFacing != -1) {
            mCameraCapture.switchCameraWithFacing(mCameraFacing, false);
        }
        if (mCameraId != -1) {
            mCameraCapture.switchCameraWithId(mCameraId, false);
        }
        // This callback is the only path in this class through which real capture size and camera
        // orientation reach the local renderer and the local display view.
        mCameraCapture.setOnCaptureParamsUpdateCallback((change, width, height, orientation) -> {
            log("OnCaptureSizeChange  start. change: " + change
                    + ", mCaptureRealWidth:" + mCaptureRealWidth + ", mCaptureRealHeight: "
                    + mCaptureRealHeight + ", new captureWidth: " + width + ", new captureHeight:"
                    + height + ", orientation: " + orientation);
            setUpLocalRenderAndDisplaySurface(width, height, orientation);
            log("OnCaptureSizeChange  end.  mCaptureRealWidth:" + width + ", mCaptureRealHeight:" + height);
        });
        mCameraCapture.setCaptureErrorCallback(errorCode -> {
            log("onCaptureError  errorCode: " + errorCode);
        });
    }

    /**
     * The renderer gets facing, orientation and capture size on every report, which also ends a
     * camera switch. The remaining work runs only on a size change: a repeated 1280x720 report
     * returns at the size check.
     */
    private void setUpLocalRenderAndDisplaySurface(int width, int height, int orientation) {
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
            mLocalPreviewRenderer.sendCameraFacing(mCameraFacing == LVConstants.LVRTCCameraPosition.FRONT.value());
            mLocalPreviewRenderer.setCameraSwitching(false);
            mLocalPreviewRenderer.setCameraOrientation(orientation);
            mLocalPreviewRenderer.updateCaptureResolution(width, height);
        }
        if (mCaptureRealWidth == width && mCaptureRealHeight == height) return;
        mCaptureRealWidth = width;
        mCaptureRealHeight = height;

        if (mAVConfig != null) {
            // The config is rewritten and pushed to the native side when width or height differs
            // from the configured capture size.
            if (mAVConfig.getVideoCaptureWidth() != width
                    || mAVConfig.getVideoCaptureHeight() != height) {
                mAVConfig.setVideoCaptureWidth(width);
                mAVConfig.setVideoCaptureHeight(height);
                if (mRtcContext != null) {
                    mRtcContext.setAVConfig(mAVConfig);
                }
            }
        }

        // Restarts the renderer that stopCapture stopped. It creates the local display view on the
        // main looper when the entry found through the render id has none yet, because that adds a
        // view to its container.
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.startWorking();
            LVDisplayViewInfo localInfo = mDisplayViewMap.get(mLocalPreviewRenderer.getRenderId());
            if (localInfo != null && localInfo.getDisplaySurfaceView() == null) {
                mHandler.post(() -> setDisplaySurfaceView(localInfo.getDisplayContext(), localInfo));
            }
        }
    }

    /**
     * Matches an entry by the same container reference or by equal uid, and removes only the first
     * match. A local preview's renderer is not released here, so mLocalPreviewRenderer stays
     * usable for a later local view.
     */
    public void removeDisplayView(LVDisplayView displayView) {
        if (displayView == null) {
            return;
        }
        synchronized (mMapLock) {
            remoteFrames.remove(displayView.getUid());
            if (mDisplayViewMap != null && !mDisplayViewMap.isEmpty()) {
                for (LVDisplayViewInfo info : mDisplayViewMap.values()) {
                    if (info != null && (
                            (info.getLayoutContainer() == displayView.getLayoutContainer())
                            || (displayView.getUid() != null && displayView.getUid().equals(info.getUid()))
                    )) {
                        LVDisplaySurfaceView displaySV = info.getDisplaySurfaceView();
                        ViewGroup container = info.getLayoutContainer();
                        LVVideoRenderer renderer = info.getDisplayRender();

                        if (displaySV != null && container != null) {
                            container.removeView(displaySV);
                        }

                        if (renderer != null && !info.isLocalPreviewView()) {
                            renderer.release();
                        }
                        // Removes the entry by value, because the match may have been made by
                        // container rather than by the uid key.
                        mDisplayViewMap.values().remove(info);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unlike the view-based overload, this releases the renderer even for the local preview and
     * clears mLocalPreviewRenderer, so the next local addDisplayView builds a new renderer.
     */
    public void removeDisplayView(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        synchronized (mMapLock) {
            // The cached remote frame is dropped even when the display entry itself is kept below.
            remoteFrames.remove(uid);
            if (mDisplayViewMap != null && mDisplayViewMap.containsKey(uid)) {
                LVDisplayViewInfo info = mDisplayViewMap.get(uid);
                // Entries with neither a created display surface view nor a caller's SurfaceView
                // are left in the map.
                if (info == null || (info.getDisplaySurfaceView() == null && info.getSurfaceView() == null)) {
                    return;
                }
                LVDisplaySurfaceView displaySurfaceView = info.getDisplaySurfaceView();
                ViewGroup container = info.getLayoutContainer();

                if (displaySurfaceView != null && container != null) {
                    container.removeView(displaySurfaceView);
                }

                LVVideoRenderer renderer = info.getDisplayRender();

                if (renderer != null) {
                    renderer.release();
                }
                if (info.isLocalPreviewView()) {
                    mLocalPreviewRenderer = null;
                }
                mDisplayViewMap.remove(uid);
            }
        }
    }

    /**
     * Stores 360 minus the given rotation without reducing it modulo 360, so 90 gives 270 and 0
     * gives 360. The value is also resent on each surface change and each configuration change of
     * the local view.
     */
    public void setOutputVideoRotation(int rotation) {
        mOutputVideoRotation = 360 - rotation;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendOutputVideoRotate(mOutputVideoRotation);
        }
    }

    public void setLocalVideoRotation(int degree) {
        mLocalVideoRotation = 360 - degree;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendLocalVideoRotate(mLocalVideoRotation);
        }
    }

    private void initWindowRotation(Context context) {
        LVDirectionUtils.init(context.getApplicationContext());
    }

    private int getWindowRotation() {
        return LVDirectionUtils.getRotation();
    }

    /**
     * The flag is also reapplied in checkAndSetRenderOutputSurface and on each capture-params
     * report, so it holds for renderers configured later.
     */
    public void enableVideoRotationAdaptation(boolean enable) {
        mAutoRotateEnable = enable;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendEnableAutoRotate(mAutoRotateEnable);
        }
    }

    /**
     * A snapshot needs the local renderer and a working capture. Otherwise the callback runs
     * immediately on the caller's thread with -1 and a null bitmap.
     */
    public void takeCameraSnapshot(int width, int height, LVSnapshotCallback callback) {
        log("takeCameraSnapshot  width: " + width + ", height: " + height + ", callback: " + callback);
        if (mLocalPreviewRenderer != null && mCameraCapture != null && mCameraCapture.isWorking()) {
            mLocalPreviewRenderer.sendTakeCameraSnapshot(width, height, (errorCode, bitmap) -> {
                // Results are delivered on the main thread, a failure's null bitmap too.
                if (callback != null && mHandler != null) {
                    mHandler.post(() -> callback.onCameraSnapshotComplete(errorCode, bitmap));
                }
            });
        } else if (callback != null) {
            callback.onCameraSnapshotComplete(-1, null);
        }
    }

    /**
     * Draws a remote I420 buffer only when its uid is mapped to an entry that has a surface and a
     * renderer; other buffers, and empty buffers, are dropped.
     */
    public void onDisplayFrame(ByteBuffer i420Buffer, int width, int height, int strideY,
                               String uid, String ext) {
        if (i420Buffer == null || i420Buffer.capacity() <= 0) {
            return;
        }
        if (!mDisplayViewMap.isEmpty() && mDisplayViewMap.containsKey(uid)) {
            LVDisplayViewInfo displayInfo = mDisplayViewMap.get(uid);
            if (displayInfo != null && (displayInfo.getDisplaySurfaceView() != null ||
                    displayInfo.getSurfaceView() != null)
                    && displayInfo.getDisplayRender() != null) {
                LVVideoRenderer videoRenderer = displayInfo.getDisplayRender();

                i420Buffer.rewind();
                // The frame for a uid is created lazily on its first buffer and then reused for
                // every later one.
                if (!remoteFrames.containsKey(uid)) {
                    remoteFrames.put(uid, new I420Frame().id(uid));
                }
                I420Frame i420Frame = remoteFrames.get(uid);
                Objects.requireNonNull(i420Frame);
                // Resizing happens whenever the cached frame's size differs from the incoming
                // buffer's capacity, for example after the remote resolution changes.
                if (i420Frame.size() != i420Buffer.capacity()) {
                    Logging.d(TAG, "onDisplayFrame, resize i420Frame.");
                    i420Frame.resize(width, height, strideY);
                }
                // Every remote frame is marked with a fixed 180-degree rotation and a fresh local
                // timestamp, not a sender timestamp.
                i420Frame.rotationDegrees(180).timeStamp(Frame.currentTimeStampNanos());
                i420Frame.data().rewind();
                // The rewind of i420Buffer above matters: put copies only its remaining bytes, so a
                // consumed buffer would copy nothing.
                i420Frame.data().put(i420Buffer).rewind();
                // The frame is forwarded only when capacity is at most the packed or the
                // stride-based I420 size. For 640x480 with stride 640 the limit is 460800, so a
                // 500000-byte buffer is skipped; with stride 704 the stride-based limit is 506880,
                // so it passes.
                if (i420Buffer.capacity() <= width * height * 3 / 2
                        || i420Buffer.capacity() <= strideY * height * 3 / 2) {
                    videoRenderer.onNewFrame(i420Frame);
                }
            }
        }
    }

    @Override
    public void onNewFrame(Frame frame) {
        // Frames arrive from the I420 reader registered in setUpI420Reader. Frames that are not
        // I420, and frames arriving after release() has cleared the live client, are dropped.
        if (!(frame instanceof I420Frame) || mLiveClient == null) {
            return;
        }
        I420Frame i420frame = (I420Frame) frame;
        ByteBuffer data = i420frame.data();
        // don't send null data
        if (data == null)
            return;

        // Currently, only support sending i420 type.
        mLiveClient.sendVideoFrame(data,
                i420frame.width(),
                i420frame.height(),
                i420frame.rotationDegrees(),
                i420frame.format(), i420frame.timeStamp(),
                mLiveRoomCallback != null ? mLiveRoomCallback.onMediaSideInfoInPublishVideoFrame() : null);
    }

    private static void log(String msg) {
        LMEngineLogger.log(TAG, msg);
    }

    /**
     * Used only to push the config back to the native side when the camera's real size differs
     * from the configured capture size.
     */
    public void setRtcContext(LVJNIBridge rtcContext) {
        mRtcContext = rtcContext;
    }

    /**
     * Also forwarded to a running transporter. A transporter created later receives it in
     * checkAndSetRenderOutputSurface, and onNewFrame asks it for side info on every frame.
     */
    public void setLiveRoomCallback(LVRTCCallback callback) {
        this.mLiveRoomCallback = callback;
        if (mTextureTransporter != null) {
            mTextureTransporter.setLiveRoomCallback(mLiveRoomCallback);
        }
    }

    /**
     * Cached so that checkAndSetRenderOutputSurface can reapply it to a local renderer created
     * later.
     */
    public void setLVLocalRenderCallback(LVRenderCallback callback) {
        this.mLVRenderCallback = callback;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendRenderCallback(mLVRenderCallback);
        }
    }

    /**
     * Cached and forwarded in the same way as the render callback, reapplied when the local output
     * is configured.
     */
    public void setVideoFrameCaptureCallback(LVVideoFrameCaptureCallback callback) {
        this.mCaptureCallback = callback;
        if (mLocalPreviewRenderer != null) {
            mLocalPreviewRenderer.sendFrameCaptureCallback(mCaptureCallback);
        }
    }

    /**
     * Ties one renderer to one SurfaceView. It listens for layout changes from construction
     * onward, and while the surface exists it is registered with an Activity context for
     * configuration changes, so that size and rotation updates reach the renderer.
     */
    private class DisplaySurfaceHolderCallback implements SurfaceHolder.Callback,
            View.OnLayoutChangeListener, ComponentCallbacks {
        private LVVideoRenderer mVideoRenderer;
        /**
         * The value -1 marks a surface not yet handed to the renderer since it was created;
         * surfaceChanged uses it to tell first setup from a resize.
         */
        private int oldWidth = -1, oldHeight = -1;
        private Context context;

        DisplaySurfaceHolderCallback(LVVideoRenderer videoRenderer, SurfaceView surfaceView) {
            mVideoRenderer = videoRenderer;
            surfaceView.addOnLayoutChangeListener(this);
            this.context = surfaceView.getContext();
        }

        /**
         * Compared on every call, so the answer follows later reassignments or clearing of
         * mLocalPreviewRenderer.
         */
        private boolean isLocalPreviewRender() {
            return mLocalPreviewRenderer == mVideoRenderer && mVideoRenderer != null;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Registration happens before the null checks, matching surfaceDestroyed, which
            // unregisters before its own checks.
            if (this.context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.registerComponentCallbacks(this);
            }
            if (mVideoRenderer == null || holder == null || holder.getSurface() == null) return;
            log("surfaceCreated  surface: " + holder.getSurface());
            // Resetting makes the next surfaceChanged take the first-setup branch for the new
            // surface.
            oldWidth = -1;
            oldHeight = -1;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            if (mVideoRenderer == null || holder == null || holder.getSurface() == null) return;
            log("surfaceChanged surface: " + holder.getSurface() + ", width: "
                    + width + ", height: " + height + ", rotation: " + getWindowRotation());
            if (isLocalPreviewRender()) {
                mVideoRenderer.sendOutputVideoRotate(mOutputVideoRotation);
            }

            // After setup, only a real size change resends rotation and size; a repeated
            // surfaceChanged with the same size does nothing more.
            if (oldWidth != -1 && oldHeight != -1) {
                if (width != oldWidth || height != oldHeight) {
                    mVideoRenderer.sendDisplaySurfaceRotate(getWindowRotation());
                    mVideoRenderer.sendUpdateDisplaySurfaceSize(width, height);
                }
            }
            // On first setup for the local preview, the camera preview is stopped before the
            // renderer attaches the new window surface and prepares GL with the local flag set.
            if (oldWidth == -1 && oldHeight == -1) {
                if (mCameraCapture != null && isLocalPreviewRender()) {
                    mCameraCapture.stopCameraPreview();
                }
                mVideoRenderer.initPreviewWindowSurface(holder.getSurface());
                mVideoRenderer.setHasSetPreview(false);
                mVideoRenderer.preparePreviewWindowSurfaceGL(isLocalPreviewRender());
            }
            // Stored after both branches so that the next call compares against this size.
            oldWidth = width;
            oldHeight = height;
        }

        /**
         * Unregistration pairs with surfaceCreated. The renderer's window surface is destroyed
         * while the renderer itself stays alive for a later surfaceCreated.
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (this.context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.unregisterComponentCallbacks(this);
            }
            if (mVideoRenderer == null || holder == null || holder.getSurface() == null) return;
            mVideoRenderer.destroyPreviewWindowSurface();
        }

        /**
         * Only logs the current rotation; layout changes do not update the renderer.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            if (mVideoRenderer == null) return;
            log("DisplaySurfaceHolderCallback  onLayoutChange start.");
            log("DisplaySurfaceHolderCallback  onLayoutChange  rotation: " + getWindowRotation());
        }

        /**
         * Resends the current window rotation, and the output rotation when this is the local
         * preview, because the display orientation may have changed.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                log("DisplaySurfaceHolderCallback  onConfigurationChanged  landScape");
            } else {
                log("DisplaySurfaceHolderCallback  onConfigurationChanged  portrait");
            }
            mVideoRenderer.sendDisplaySurfaceRotate(getWindowRotation());
            if (isLocalPreviewRender()) {
                mVideoRenderer.sendOutputVideoRotate(mOutputVideoRotation);
            }
        }

        @Override
        public void onLowMemory() {
        }
    }

    /**
     * One delegate per renderer, bound to that renderer's display info. Only the local preview's
     * delegate forwards the preview texture to the camera.
     */
    private class RenderDelegate implements LVVideoRenderer.Delegate {
        LVDisplayViewInfo displayViewInfo;

        RenderDelegate(LVDisplayViewInfo displayViewInfo) {
            this.displayViewInfo = displayViewInfo;
        }

        @Override
        public boolean setPreviewTexture(SurfaceTexture previewTexture) {
            log("RenderDelegate  setPreviewTexture  surfaceTexture: " + previewTexture);
            if (mCameraCapture != null
                    && displayViewInfo != null
                    && displayViewInfo.isLocalPreviewView()) {
                return mCameraCapture.setPreviewTexture(false, previewTexture);
            }
            return false;
        }

        @Override
        public void onFirstCaptureFrameDisplay(int width, int height) {
            log("onFirstCaptureFrameDisplay  width: " + width + ", height: " + height);
        }

        @Override
        public void updateOutputResolution(int encodeVideoWidth, int encodeVideoHeight,
                                           int realVideoWidth, int realVideoHeight) {
            log("updateOutputResolution  encodeVideoWidth: " + encodeVideoWidth
                    + ", encodeVideoHeight: " + encodeVideoHeight + ", realVideoWidth: "
                    + realVideoWidth + ", realVideoHeight: " + realVideoHeight);
        }
    }
}

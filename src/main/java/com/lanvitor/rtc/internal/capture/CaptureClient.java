/*
 * Process-wide wrapper around android.hardware.Camera. startCapture picks a camera by id or
 * facing, opens it, applies preview size and continuous-video focus, and starts preview if a
 * SurfaceTexture is already set. It then reports the size and sensor orientation through the
 * params callback. setPreviewTexture may come before or after it. Open failures, preview failures
 * and camera errors close or report through CaptureErrorCallback. Every public method and the
 * error handler synchronize on the instance, so camera state changes one call at a time.
 */
package com.lanvitor.rtc.internal.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.internal.src.Logging;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** 摄像头采集：向预览纹理输出画面，打开后报告预览尺寸和方向 */
@SuppressWarnings("deprecation")
public class CaptureClient {
    private static final String TAG = "CaptureClient";

    public interface OnCaptureParamsUpdateCallback {
        /** @param orientation 画面需顺时针旋转的角度 */
        void onCaptureParamsUpdate(boolean change, int width, int height, int orientation);
    }

    public interface CaptureErrorCallback {
        /** @param errorCode -1 打开失败，-2 开始预览失败，正数为 Camera.CAMERA_ERROR_* */
        void onCaptureError(int errorCode);
    }

    private static CaptureClient sInstance;

    private Camera mCamera;
    /**
     * mCameraId -1 means the camera is chosen by mFacing.
     */
    private int mFacing = LVConstants.LVRTCCameraPosition.FRONT.value(), mCameraId = -1;
    /**
     * The request only drives chooseSize; mWidth and mHeight hold the preview size actually in
     * effect.
     */
    private int mRequestWidth, mRequestHeight, mWidth, mHeight;
    /**
     * mPreviewing records a successful startPreview, so stopCameraPreview calls Camera.stopPreview
     * only when preview is running.
     */
    private boolean mAdapter = true, mPreviewing;
    /**
     * Kept across camera switches so preview resumes on the same texture; only stopCapture clears
     * it.
     */
    private SurfaceTexture mPreviewTexture;
    private OnCaptureParamsUpdateCallback mParamsCallback;
    private CaptureErrorCallback mErrorCallback;

    private CaptureClient() {
    }

    public static synchronized CaptureClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CaptureClient();
        }
        return sInstance;
    }

    public synchronized void setCaptureResolution(int width, int height) {
        // Takes effect at the next startCapture, and only when adapter mode is off, which is not
        // the default.
        mRequestWidth = width;
        mRequestHeight = height;
    }

    /** @param adapter true 用摄像头默认的预览尺寸，false 用最接近请求的尺寸 */
    public synchronized void isCaptureAdapter(boolean adapter) {
        mAdapter = adapter;
    }

    /** @param restart 正在采集时是否立即换摄像头 */
    public synchronized void switchCameraWithFacing(int facing, boolean restart) {
        mFacing = facing;
        // The id is cleared to -1 so the new facing decides.
        switchCameraWithId(-1, restart);
    }

    /** id 优先于朝向 */
    public synchronized void switchCameraWithId(int id, boolean restart) {
        mCameraId = id;
        // Without an open camera the choice waits for the next startCapture; closeCamera keeps
        // mPreviewTexture, so the restarted camera previews on the same texture.
        if (restart && mCamera != null) {
            closeCamera();
            startCapture();
        }
    }

    public synchronized void setOnCaptureParamsUpdateCallback(OnCaptureParamsUpdateCallback callback) {
        mParamsCallback = callback;
    }

    public synchronized void setCaptureErrorCallback(CaptureErrorCallback callback) {
        mErrorCallback = callback;
    }

    public synchronized void startCapture() {
        // Already open: nothing changes, so new resolution or adapter settings need stopCapture
        // first.
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.Size size;
        try {
            int id = selectCamera();
            Camera.getCameraInfo(id, info);
            mCamera = Camera.open(id);
            // onCameraError ignores errors from any camera other than the current one.
            mCamera.setErrorCallback(this::onCameraError);
            Camera.Parameters params = mCamera.getParameters();
            // chooseSize returns null in adapter mode, leaving the camera's default preview size.
            size = chooseSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(params);
            // Re-read so the reported size is the one the camera actually applied.
            size = mCamera.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            Logging.e(TAG, "open camera failed: " + e.getMessage(), e);
            closeCamera();
            notifyError(-1);
            return;
        }
        // Without a texture the preview starts later, when setPreviewTexture is called.
        if (mPreviewTexture != null) {
            startPreview();
        }
        // Compared with the last reported size; after stopCapture zeroes it, the next start always
        // reports a change. Switching between two cameras both at 1280x720 reports false.
        boolean change = size.width != mWidth || size.height != mHeight;
        mWidth = size.width;
        mHeight = size.height;
        if (mParamsCallback != null) {
            // info.orientation is the sensor orientation, for example 270 for the front camera
            // QuickStart registers.
            mParamsCallback.onCaptureParamsUpdate(change, mWidth, mHeight, info.orientation);
        }
    }

    public synchronized void stopCapture() {
        closeCamera();
        // The texture is dropped too, so the next startCapture waits for setPreviewTexture before
        // previewing.
        mPreviewTexture = null;
        mWidth = mHeight = 0;
    }

    /** 只停止预览，摄像头保持打开 */
    public synchronized void stopCameraPreview() {
        if (mPreviewing) {
            mPreviewing = false;
            // mCamera is non-null here, because closeCamera stops preview before clearing the
            // camera.
            mCamera.stopPreview();
        }
    }

    /**
     * Keeps the singleton; callbacks are cleared and must be registered again.
     */
    public synchronized void release() {
        stopCapture();
        mParamsCallback = null;
        mErrorCallback = null;
    }

    public synchronized boolean isWorking() {
        return mCamera != null;
    }

    /** @return 开始预览失败时为 false */
    public synchronized boolean setPreviewTexture(boolean restart, SurfaceTexture texture) {
        // The same texture already previewing with no restart requested needs no work.
        if (!restart && mPreviewing && texture == mPreviewTexture) {
            return true;
        }
        mPreviewTexture = texture;
        // With no camera open the texture is stored and true returned; preview starts at the next
        // startCapture.
        return mCamera == null || startPreview();
    }

    /**
     * A valid id wins; an out-of-range id falls back to the first camera with matching facing,
     * then to camera 0. Throws when there are no cameras, which startCapture reports as -1.
     */
    private int selectCamera() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new RuntimeException("no camera");
        }
        if (mCameraId >= 0 && mCameraId < count) {
            return mCameraId;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                return i;
            }
        }
        return 0;
    }

    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        if (mAdapter || mRequestWidth <= 0 || mRequestHeight <= 0) {
            return null;
        }
        // 预览尺寸是横的
        int w = Math.max(mRequestWidth, mRequestHeight), h = Math.min(mRequestWidth, mRequestHeight);
        // Picks the smallest sum of width and height differences: for a 1280x720 request, 1280x720
        // scores 0, 640x480 scores 880 and 1920x1080 scores 1000.
        return Collections.min(sizes, Comparator.comparingInt(s -> Math.abs(s.width - w) + Math.abs(s.height - h)));
    }

    /**
     * Stopping first lets one path serve both a new texture and a restart. On failure -2 is
     * reported and false returned, but the camera stays open.
     */
    private boolean startPreview() {
        try {
            stopCameraPreview();
            mCamera.setPreviewTexture(mPreviewTexture);
            mCamera.startPreview();
            mPreviewing = true;
            return true;
        } catch (IOException | RuntimeException e) {
            Logging.e(TAG, "start preview failed: " + e.getMessage(), e);
            notifyError(-2);
            return false;
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Errors from a camera already closed and replaced are ignored; synchronizing keeps this from
     * running in the middle of a public call.
     */
    private synchronized void onCameraError(int error, Camera camera) {
        if (camera == mCamera) {
            closeCamera();
            notifyError(error);
        }
    }

    /**
     * Called with the instance lock held; Java monitors are reentrant, so the callback can call
     * this client again on the same thread.
     */
    private void notifyError(int errorCode) {
        if (mErrorCallback != null) {
            mErrorCallback.onCaptureError(errorCode);
        }
    }
}

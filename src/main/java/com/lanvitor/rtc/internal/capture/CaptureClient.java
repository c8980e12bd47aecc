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

/**
 * 摄像头采集(android.hardware.Camera)：按朝向或 id 打开摄像头，选预览尺寸，向预览纹理输出画面，
 * 打开后报告实际预览尺寸和摄像头方向。出错时关闭摄像头并通过错误回调报告。
 */
@SuppressWarnings("deprecation")
public class CaptureClient {
    private static final String TAG = "CaptureClient";
    private static final int ERROR_OPEN_CAMERA = -1;
    private static final int ERROR_START_PREVIEW = -2;

    public interface OnCaptureParamsUpdateCallback {
        /**
         * @param change      预览尺寸是否与上次报告的不同
         * @param orientation 摄像头画面需顺时针旋转的角度(CameraInfo.orientation)
         */
        void onCaptureParamsUpdate(boolean change, int width, int height, int orientation);
    }

    public interface CaptureErrorCallback {
        /**
         * @param errorCode -1 打开摄像头失败(或没有摄像头)，-2 开始预览失败，正数为 Camera.CAMERA_ERROR_*
         */
        void onCaptureError(int errorCode);
    }

    private static CaptureClient sInstance;

    private Camera mCamera;
    private int mFacing = LVConstants.LVRTCCameraPosition.FRONT.value();
    private int mCameraId = -1;
    private int mRequestWidth, mRequestHeight;
    private boolean mAdapter = true;
    private SurfaceTexture mPreviewTexture;
    private boolean mPreviewing;
    private int mWidth, mHeight;
    private OnCaptureParamsUpdateCallback mParamsCallback;
    private CaptureErrorCallback mErrorCallback;

    private CaptureClient() {
    }

    /**
     * @param context 未使用：Camera 不需要 context
     */
    public static synchronized CaptureClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CaptureClient();
        }
        return sInstance;
    }

    public synchronized void setCaptureResolution(int width, int height) {
        mRequestWidth = width;
        mRequestHeight = height;
    }

    /**
     * @param adapter true 用摄像头默认的预览尺寸；false 用最接近 {@link #setCaptureResolution} 的支持尺寸
     */
    public synchronized void isCaptureAdapter(boolean adapter) {
        mAdapter = adapter;
    }

    /**
     * 按朝向(CameraInfo.facing)选摄像头。
     *
     * @param restart 正在采集时是否立即换到新摄像头
     */
    public synchronized void switchCameraWithFacing(int facing, boolean restart) {
        mFacing = facing;
        mCameraId = -1;
        if (restart) {
            restart();
        }
    }

    /**
     * 按 id 选摄像头，优先于朝向。
     *
     * @param restart 正在采集时是否立即换到新摄像头
     */
    public synchronized void switchCameraWithId(int id, boolean restart) {
        mCameraId = id;
        if (restart) {
            restart();
        }
    }

    public synchronized void setOnCaptureParamsUpdateCallback(OnCaptureParamsUpdateCallback callback) {
        mParamsCallback = callback;
    }

    public synchronized void setCaptureErrorCallback(CaptureErrorCallback callback) {
        mErrorCallback = callback;
    }

    /**
     * 打开选中的摄像头并设置参数；已有预览纹理时开始预览。成功后报告采集参数。
     */
    public synchronized void startCapture() {
        if (mCamera != null) {
            return;
        }
        int width, height, orientation;
        try {
            int id = selectCamera();
            if (id < 0) {
                throw new RuntimeException("no camera");
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            mCamera = Camera.open(id);
            mCamera.setErrorCallback(this::onCameraError);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = chooseSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(params);
            Camera.Size real = mCamera.getParameters().getPreviewSize();
            width = real.width;
            height = real.height;
            orientation = info.orientation;
            Logging.d(TAG, "camera " + id + " opened, preview " + width + "x" + height + ", orientation " + orientation);
        } catch (RuntimeException e) {
            Logging.e(TAG, "open camera failed: " + e.getMessage(), e);
            closeCamera();
            notifyError(ERROR_OPEN_CAMERA);
            return;
        }
        if (mPreviewTexture != null) {
            startPreview();
        }
        boolean change = width != mWidth || height != mHeight;
        mWidth = width;
        mHeight = height;
        if (mParamsCallback != null) {
            mParamsCallback.onCaptureParamsUpdate(change, width, height, orientation);
        }
    }

    /**
     * 停止预览并释放摄像头，预览纹理不再使用。
     */
    public synchronized void stopCapture() {
        closeCamera();
        mPreviewTexture = null;
        mWidth = mHeight = 0;
    }

    /**
     * 只停止预览，摄像头保持打开。
     */
    public synchronized void stopCameraPreview() {
        if (mCamera != null && mPreviewing) {
            mPreviewing = false;
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Logging.e(TAG, "stopPreview failed: " + e.getMessage());
            }
        }
    }

    public synchronized void release() {
        stopCapture();
        mParamsCallback = null;
        mErrorCallback = null;
    }

    /** 摄像头是否打开 */
    public synchronized boolean isWorking() {
        return mCamera != null;
    }

    /**
     * 设置预览纹理：摄像头已打开时马上向它预览，否则在 {@link #startCapture} 时使用。
     *
     * @param restart false 时若已在向同一纹理预览则不动；true 总是重新开始预览
     * @return 纹理是否被接收(开始预览失败为 false)
     */
    public synchronized boolean setPreviewTexture(boolean restart, SurfaceTexture texture) {
        if (!restart && mPreviewing && texture == mPreviewTexture) {
            return true;
        }
        mPreviewTexture = texture;
        return mCamera == null || startPreview();
    }

    private void restart() {
        if (mCamera != null) {
            closeCamera();
            startCapture();
        }
    }

    private int selectCamera() {
        int count = Camera.getNumberOfCameras();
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
        return count > 0 ? 0 : -1;
    }

    private Camera.Size chooseSize(List<Camera.Size> sizes) {
        if (mAdapter || mRequestWidth <= 0 || mRequestHeight <= 0 || sizes == null || sizes.isEmpty()) {
            return null;
        }
        // 预览尺寸是横的，竖的请求按横的比较
        int w = Math.max(mRequestWidth, mRequestHeight), h = Math.min(mRequestWidth, mRequestHeight);
        return Collections.min(sizes, Comparator.comparingInt(s -> Math.abs(s.width - w) + Math.abs(s.height - h)));
    }

    private boolean startPreview() {
        try {
            if (mPreviewing) {
                mPreviewing = false;
                mCamera.stopPreview();
            }
            mCamera.setPreviewTexture(mPreviewTexture);
            mCamera.startPreview();
            mPreviewing = true;
            return true;
        } catch (IOException | RuntimeException e) {
            Logging.e(TAG, "start preview failed: " + e.getMessage(), e);
            notifyError(ERROR_START_PREVIEW);
            return false;
        }
    }

    private void closeCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setErrorCallback(null);
            mCamera.stopPreview();
            mCamera.release();
        } catch (RuntimeException e) {
            Logging.e(TAG, "release camera failed: " + e.getMessage());
        }
        mCamera = null;
        mPreviewing = false;
    }

    private synchronized void onCameraError(int error, Camera camera) {
        if (camera != mCamera) {
            return;
        }
        Logging.e(TAG, "camera error " + error);
        closeCamera();
        notifyError(error);
    }

    private void notifyError(int errorCode) {
        if (mErrorCallback != null) {
            mErrorCallback.onCaptureError(errorCode);
        }
    }
}

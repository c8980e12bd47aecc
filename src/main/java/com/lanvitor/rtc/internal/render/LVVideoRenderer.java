package com.lanvitor.rtc.internal.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.callback.LVSnapshotCallback;
import com.lanvitor.rtc.internal.base.Frame;
import com.lanvitor.rtc.internal.base.I420Frame;
import com.lanvitor.rtc.internal.base.I420Reader2;
import com.lanvitor.rtc.internal.capture.TextureTransporter;
import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.listener.LVVideoFrameCaptureCallback;
import com.lanvitor.rtc.internal.src.EglBase;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer.Type;
import com.lanvitor.rtc.render.LVDisplayView;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 一个显示视图的渲染器：一个渲染线程和它自己的 EGL 上下文。
 * 本地预览：摄像头 OES 纹理 -> 正向 RGB 纹理 -> 渲染回调(美颜) -> 采集回调 -> 窗口、截图、按输出帧率和尺寸输出；
 * 远端：把 I420 帧画到窗口。send.../set... 在渲染线程执行(没有渲染线程时只改状态)。
 * 旋转参数(本地预览、输出)为逆时针角度，帧的 rotationDegrees 与摄像头方向为顺时针角度。
 */
public class LVVideoRenderer {
    private static final String TAG = "LVVideoRenderer";

    public interface Delegate {
        /** @return 摄像头是否接收了该预览纹理 */
        boolean setPreviewTexture(SurfaceTexture previewTexture);

        void onFirstCaptureFrameDisplay(int width, int height);

        /** 输出尺寸变化：设置的编码尺寸和随画面横竖调整后的实际输出尺寸 */
        void updateOutputResolution(int encodeVideoWidth, int encodeVideoHeight,
                                    int realVideoWidth, int realVideoHeight);
    }

    private interface Output {
        void onOutputFrame(int textureId, int width, int height, long timestampNs);
    }

    private static final String WINDOW_FS_HEAD = "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n";
    private static final String RGB_SAMPLER =
            "vec4 sampleColor(highp vec2 c) { return texture2D(inputImageTexture, c); }\n";
    /** BT.601 limited range; xScale 去掉行跨度多出的部分 */
    private static final String YUV_SAMPLER = "uniform sampler2D uTexture;\nuniform sampler2D vTexture;\n"
            + "uniform highp float xScale;\n"
            + "vec4 sampleColor(highp vec2 c) {\n    c.x *= xScale;\n"
            + "    highp float y = 1.164 * (texture2D(inputImageTexture, c).r - 0.0625);\n"
            + "    highp float u = texture2D(uTexture, c).r - 0.5, v = texture2D(vTexture, c).r - 0.5;\n"
            + "    return vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n}\n";
    /** 纹理坐标在 [0,1] 之外(适应模式的留边)画黑色 */
    private static final String WINDOW_FS_MAIN = "void main() {\n    highp vec2 c = textureCoordinate;\n"
            + "    gl_FragColor = (c.x < 0.0 || c.x > 1.0 || c.y < 0.0 || c.y > 1.0)"
            + " ? vec4(0.0, 0.0, 0.0, 1.0) : sampleColor(c);\n}";

    private final Delegate mDelegate;
    private volatile String mRenderId;
    private Handler mHandler;
    private volatile Surface mSurface;
    private volatile boolean mHasSetPreview, mWorking;

    // 以下只在渲染线程使用(没有渲染线程时由调用线程修改)
    private EglBase mEgl;
    private boolean mHasWindow;
    private int mOesTexture;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mStMatrix = new float[16];
    private LVFBODrawer mCameraDrawer, mOutputDrawer, mSnapshotDrawer;
    private WindowDrawer mRgbDrawer, mYuvDrawer;
    private int[] mYuvTextures;
    private boolean mIsLocal, mFirstFrameDone, mCameraSwitching, mFixedOutput, mFlip;
    private boolean mIsFront = true, mAutoRotate = true;
    private int mContentMode, mDisplayRotation, mLocalRotation, mOutputRotation;
    private int mSurfaceWidth, mSurfaceHeight, mCaptureWidth, mCaptureHeight, mCameraOrientation;
    private int mOutputFps, mEncodeWidth, mEncodeHeight, mRealOutputWidth, mRealOutputHeight;
    private long mNextOutputNs;
    private Output mOutput;
    private LVRenderCallback mRenderCallback;
    private LVVideoFrameCaptureCallback mFrameCaptureCallback;
    private int mSnapshotWidth, mSnapshotHeight;
    private LVSnapshotCallback mSnapshotCallback;

    // 远端帧：调用线程拷贝进来，渲染线程上传；两者都锁 mRemoteFrame
    private final I420Frame mRemoteFrame = new I420Frame();
    private boolean mFramePending;

    public LVVideoRenderer(String renderId, Delegate delegate) {
        mRenderId = renderId;
        mDelegate = delegate;
    }

    public String getRenderId() {
        return mRenderId;
    }

    public void setRenderId(String renderId) {
        mRenderId = renderId;
    }

    /** 创建 EGL 上下文(第一次时启动渲染线程)；本地渲染器(已收到采集参数)会创建预览纹理并交给摄像头。 */
    public synchronized void startWorking() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG + "-" + mRenderId);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
        if (!mWorking) {
            Logging.d(TAG, "startWorking " + mRenderId);
            mWorking = true;
            post(this::initGl, true);
        }
        post(this::preparePreview, true);
    }

    /** 释放 EGL 上下文和预览纹理，渲染线程保留到 {@link #release}。 */
    public synchronized void stopWorking() {
        if (!mWorking) {
            return;
        }
        Logging.d(TAG, "stopWorking " + mRenderId);
        mWorking = false;
        mHasSetPreview = false;
        post(this::releaseGl, true);
    }

    public synchronized void release() {
        stopWorking();
        mSurface = null;
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
    }

    public void initPreviewWindowSurface(Surface surface) {
        mSurface = surface;
    }

    /** 用 {@link #initPreviewWindowSurface} 的 Surface 创建窗口表面；isLocal 时同时准备摄像头预览纹理。 */
    public void preparePreviewWindowSurfaceGL(boolean isLocal) {
        post(() -> {
            mIsLocal |= isLocal;
            if (mEgl != null && mSurface != null) {
                createWindow();
            }
            preparePreview();
        }, true);
    }

    /** 回到 pbuffer 表面；等渲染线程处理完才返回，之后不再使用旧的 Surface。 */
    public void destroyPreviewWindowSurface() {
        mSurface = null;
        CountDownLatch done = new CountDownLatch(1);
        if (post(() -> {
            if (mHasWindow) {
                mHasWindow = false;
                mEgl.releaseSurface();
                mEgl.createDummyPbufferSurface();
                mEgl.makeCurrent();
            }
        }, true) && post(done::countDown, true)) {
            try {
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** false 时下次准备预览会再次把纹理交给摄像头 */
    public void setHasSetPreview(boolean hasSetPreview) {
        mHasSetPreview = hasSetPreview;
    }

    public void sendUpdateDisplaySurfaceSize(int width, int height) {
        post(() -> {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        }, false);
    }

    /** @param rotation 屏幕旋转角度 */
    public void sendDisplaySurfaceRotate(int rotation) {
        post(() -> mDisplayRotation = rotation, false);
    }

    public void sendContentMode(int contentMode) {
        post(() -> mContentMode = contentMode, false);
    }

    public void sendIsHorizontalFlip(boolean flip) {
        post(() -> mFlip = flip, false);
    }

    public void sendLocalVideoRotate(int rotation) {
        post(() -> mLocalRotation = rotation, false);
    }

    public void sendOutputVideoRotate(int rotation) {
        post(() -> mOutputRotation = rotation, false);
    }

    /** 关闭时输出不随屏幕旋转，保持设备自然方向的画面 */
    public void sendEnableAutoRotate(boolean enable) {
        post(() -> mAutoRotate = enable, false);
    }

    public void sendCameraFacing(boolean isFront) {
        post(() -> mIsFront = isFront, false);
    }

    /** 切换中丢弃摄像头帧，直到新的采集参数到来 */
    public void setCameraSwitching(boolean switching) {
        post(() -> mCameraSwitching = switching, false);
    }

    public void setCameraOrientation(int orientation) {
        post(() -> {
            mIsLocal = true;
            mCameraOrientation = orientation;
        }, false);
    }

    public void updateCaptureResolution(int width, int height) {
        post(() -> {
            mIsLocal = true;
            mCaptureWidth = width;
            mCaptureHeight = height;
        }, false);
    }

    public void setOutputFps(int fps) {
        post(() -> {
            mOutputFps = fps;
            mNextOutputNs = 0;
        }, false);
    }

    public void setOutputInitResolution(int width, int height) {
        sendOutputResolutionChange(width, height, false);
    }

    /**
     * @param fixedOrientation true 输出固定为 width x height；false 时宽高随画面横竖对调
     */
    public void sendOutputResolutionChange(int width, int height, boolean fixedOrientation) {
        post(() -> {
            mEncodeWidth = width;
            mEncodeHeight = height;
            mFixedOutput = fixedOrientation;
            mRealOutputWidth = mRealOutputHeight = 0;
        }, false);
    }

    public void setOutputSurface(I420Reader2 reader) {
        post(() -> mOutput = reader == null ? null : reader::onOutputFrame, false);
    }

    public void setOutputSurface(TextureTransporter transporter) {
        post(() -> mOutput = transporter == null ? null : transporter::onOutputFrame, false);
    }

    public void sendRenderCallback(LVRenderCallback callback) {
        post(() -> mRenderCallback = callback, false);
    }

    public void sendFrameCaptureCallback(LVVideoFrameCaptureCallback callback) {
        post(() -> mFrameCaptureCallback = callback, false);
    }

    /** 截取下一个摄像头帧(填充缩放到 width x height，非正数时用帧尺寸)，在渲染线程回调；未工作时回调 (-1, null)。 */
    public void sendTakeCameraSnapshot(int width, int height, LVSnapshotCallback callback) {
        boolean queued = mWorking && post(() -> {
            mSnapshotWidth = width;
            mSnapshotHeight = height;
            mSnapshotCallback = callback;
        }, true);
        if (!queued && callback != null) {
            callback.onCameraSnapshotComplete(-1, null);
        }
    }

    /** 远端帧(任意线程)：拷贝后投递到渲染线程，渲染线程忙时只保留最新一帧。 */
    public void onNewFrame(I420Frame frame) {
        synchronized (mRemoteFrame) {
            if (mRemoteFrame.width() != frame.width() || mRemoteFrame.height() != frame.height()
                    || mRemoteFrame.strideY() != frame.strideY()) {
                mRemoteFrame.resize(frame.width(), frame.height(), frame.strideY());
            }
            ByteBuffer src = frame.data().duplicate();
            src.clear().limit(Math.min(src.capacity(), mRemoteFrame.size()));
            mRemoteFrame.data().clear();
            mRemoteFrame.data().put(src);
            mRemoteFrame.rotationDegrees(frame.rotationDegrees()).timeStamp(frame.timeStamp());
            if (!mFramePending) {
                mFramePending = post(this::drawRemoteFrame, true);
            }
        }
    }

    /** 有渲染线程时投递任务(异常只记录)并返回 true；否则 needGl 的任务丢弃，其余在调用线程执行。 */
    private synchronized boolean post(Runnable task, boolean needGl) {
        if (mHandler != null) {
            return mHandler.post(() -> run(task));
        }
        if (!needGl) {
            task.run();
        }
        return false;
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logging.e(TAG, "render task failed: " + e.getMessage(), e);
        }
    }

    private void initGl() {
        // 配置不限定 pbuffer，才能创建窗口表面
        EglBase egl = EglBase.createEgl14(null, EglBase.CONFIG_RECORDABLE);
        egl.createDummyPbufferSurface();
        egl.makeCurrent();
        mEgl = egl;
        mCameraDrawer = new LVFBODrawer();
        mOutputDrawer = new LVFBODrawer();
        mSnapshotDrawer = new LVFBODrawer();
        mRgbDrawer = new WindowDrawer(RGB_SAMPLER, null);
        mYuvTextures = new int[3];
        for (int i = 0; i < 3; i++) {
            mYuvTextures[i] = GlUtil.createTexture(false, 0, 0);
        }
        mYuvDrawer = new WindowDrawer(YUV_SAMPLER, new int[]{mYuvTextures[1], mYuvTextures[2]});
        if (mSurface != null) {
            createWindow();
        }
    }

    private void createWindow() {
        mEgl.releaseSurface();
        mHasWindow = false;
        try {
            mEgl.createSurface(mSurface);
            mHasWindow = true;
        } catch (RuntimeException e) {
            Logging.e(TAG, "createSurface failed: " + e.getMessage());
            mEgl.createDummyPbufferSurface();
        }
        mEgl.makeCurrent();
        int[] size = new int[2];
        if (mHasWindow
                && EGL14.eglQuerySurface(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), EGL14.EGL_WIDTH, size, 0)
                && EGL14.eglQuerySurface(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW), EGL14.EGL_HEIGHT, size, 1)) {
            mSurfaceWidth = size[0];
            mSurfaceHeight = size[1];
        }
        Logging.d(TAG, "window surface " + mRenderId + ": " + mHasWindow + " " + mSurfaceWidth + "x" + mSurfaceHeight);
    }

    private void preparePreview() {
        if (!mIsLocal || mEgl == null) {
            return;
        }
        if (mSurfaceTexture == null) {
            mOesTexture = GlUtil.createTexture(true, 0, 0);
            mSurfaceTexture = new SurfaceTexture(mOesTexture);
            mSurfaceTexture.setOnFrameAvailableListener(st -> run(this::onCameraFrame),
                    new Handler(Looper.myLooper()));
        }
        if (!mHasSetPreview) {
            mHasSetPreview = mDelegate.setPreviewTexture(mSurfaceTexture);
        }
    }

    private void releaseGl() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{mOesTexture}, 0);
        }
        if (mEgl != null) {
            GLES20.glDeleteTextures(3, mYuvTextures, 0);
            for (LVDrawer drawer : new LVDrawer[]{mCameraDrawer, mOutputDrawer, mSnapshotDrawer, mRgbDrawer, mYuvDrawer}) {
                drawer.dispose();
            }
            mEgl.release();
            mEgl = null;
        }
        mHasWindow = false;
        mFirstFrameDone = false;
        mRealOutputWidth = mRealOutputHeight = 0;
        mNextOutputNs = 0;
    }

    private void onCameraFrame() {
        if (mSurfaceTexture == null) {
            return;
        }
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mStMatrix);
        if (mCameraSwitching || mCaptureWidth <= 0 || mCaptureHeight <= 0) {
            return;
        }
        long ts = Frame.currentTimeStampNanos();
        // 转正到当前屏幕方向(前置不镜像)
        int d = mDisplayRotation;
        int rotation = norm(mIsFront ? mCameraOrientation + d : mCameraOrientation - d);
        boolean swap = rotation % 180 != 0;
        int w = swap ? mCaptureHeight : mCaptureWidth, h = swap ? mCaptureWidth : mCaptureHeight;
        float[] matrix = new float[16];
        Matrix.multiplyMM(matrix, 0, mStMatrix, 0,
                texMatrix(rotation, mCaptureWidth, mCaptureHeight, w, h, LVDisplayView.CONTENT_MODE_SCALE_TO_FILL, false, false), 0);
        int texture = mCameraDrawer.draw(mOesTexture, w, h, matrix, Type.OES, ts, null);
        if (mRenderCallback != null) {
            texture = mRenderCallback.onRenderFrame(texture, w, h);
        }
        if (mFrameCaptureCallback != null) {
            mFrameCaptureCallback.onVideoFrameCaptured(texture, w, h, ts);
        }
        // 前置摄像头预览为镜像
        drawToWindow(mRgbDrawer, texture, w, h, norm(-mLocalRotation), mIsFront != mFlip, ts);
        if (!mFirstFrameDone) {
            mFirstFrameDone = true;
            mDelegate.onFirstCaptureFrameDisplay(w, h);
        }
        if (mSnapshotCallback != null) {
            takeSnapshot(texture, w, h, ts);
        }
        output(texture, w, h, ts);
    }

    private void output(int texture, int w, int h, long ts) {
        if (mOutput == null || mEncodeWidth <= 0 || mEncodeHeight <= 0) {
            return;
        }
        if (mOutputFps > 0) {
            if (ts < mNextOutputNs) {
                return;
            }
            long interval = 1000000000L / mOutputFps;
            mNextOutputNs = Math.max(mNextOutputNs + interval, ts + interval / 2);
        }
        // 不自动旋转时抵消屏幕旋转
        int d = mAutoRotate ? 0 : (mIsFront ? mDisplayRotation : -mDisplayRotation);
        int rotation = norm(-(mOutputRotation + d));
        boolean swap = rotation % 180 != 0;
        int rw = swap ? h : w, rh = swap ? w : h;
        int ow = mEncodeWidth, oh = mEncodeHeight;
        if (!mFixedOutput && ow != oh && (ow > oh) != (rw > rh)) {
            ow = mEncodeHeight;
            oh = mEncodeWidth;
        }
        if (ow != mRealOutputWidth || oh != mRealOutputHeight) {
            mRealOutputWidth = ow;
            mRealOutputHeight = oh;
            mDelegate.updateOutputResolution(mEncodeWidth, mEncodeHeight, ow, oh);
        }
        int outTexture = mOutputDrawer.draw(texture, ow, oh,
                texMatrix(rotation, w, h, ow, oh, LVDisplayView.CONTENT_MODE_SCALE_ASPECT_FILL, false, false),
                Type.RGB, ts, null);
        mOutput.onOutputFrame(outTexture, ow, oh, ts);
    }

    private void takeSnapshot(int texture, int w, int h, long ts) {
        LVSnapshotCallback callback = mSnapshotCallback;
        mSnapshotCallback = null;
        int sw = mSnapshotWidth > 0 ? mSnapshotWidth : w, sh = mSnapshotHeight > 0 ? mSnapshotHeight : h;
        // 上下翻转，读回的第一行是画面顶部
        int snapshot = mSnapshotDrawer.draw(texture, sw, sh,
                texMatrix(0, w, h, sw, sh, LVDisplayView.CONTENT_MODE_SCALE_ASPECT_FILL, false, true),
                Type.RGB, ts, null);
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, snapshot, 0);
        ByteBuffer pixels = ByteBuffer.allocateDirect(sw * sh * 4);
        GLES20.glReadPixels(0, 0, sw, sh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        Bitmap bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        callback.onCameraSnapshotComplete(0, bitmap);
    }

    private void drawRemoteFrame() {
        I420Frame f = mRemoteFrame;
        int w, h, rotation;
        long ts;
        synchronized (f) {
            mFramePending = false;
            if (!mHasWindow) {
                return;
            }
            int stride = f.strideY();
            h = f.height();
            int[] pw = {stride, stride / 2, stride / 2}, ph = {h, h / 2, h / 2};
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            for (int i = 0, offset = 0; i < 3; offset += pw[i] * ph[i], i++) {
                f.data().position(offset);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw[i], ph[i], 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, f.data().slice());
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            mYuvDrawer.mXScale = stride > 0 ? (float) f.width() / stride : 1f;
            w = f.width();
            rotation = f.rotationDegrees();
            ts = f.timeStamp();
        }
        drawToWindow(mYuvDrawer, mYuvTextures[0], w, h, norm(rotation), mFlip, ts);
    }

    /** 有窗口时把纹理顺时针旋转 cw 度、按内容模式画到窗口并显示。 */
    private void drawToWindow(WindowDrawer drawer, int texture, int w, int h, int cw, boolean mirror, long ts) {
        if (!mHasWindow) {
            return;
        }
        boolean swap = cw % 180 != 0;
        int dw = mSurfaceWidth > 0 ? mSurfaceWidth : (swap ? h : w);
        int dh = mSurfaceHeight > 0 ? mSurfaceHeight : (swap ? w : h);
        drawer.draw(texture, dw, dh, texMatrix(cw, w, h, dw, dh, mContentMode, mirror, false), Type.RGB, ts, null);
        mEgl.swapBuffers();
    }

    /** 纹理坐标矩阵：w x h 的画面顺时针旋转 cw 度后按内容模式放进 dw x dh，mirror 左右镜像，flipY 上下翻转。 */
    private static float[] texMatrix(int cw, int w, int h, int dw, int dh, int contentMode,
                                     boolean mirror, boolean flipY) {
        boolean swap = cw % 180 != 0;
        float rw = swap ? h : w, rh = swap ? w : h, sx = 1f, sy = 1f;
        if (contentMode != LVDisplayView.CONTENT_MODE_SCALE_TO_FILL) {
            float s = contentMode == LVDisplayView.CONTENT_MODE_SCALE_ASPECT_FIT
                    ? Math.min(dw / rw, dh / rh) : Math.max(dw / rw, dh / rh);
            sx = dw / (rw * s);
            sy = dh / (rh * s);
        }
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.translateM(m, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(m, 0, cw, 0f, 0f, 1f);
        Matrix.scaleM(m, 0, mirror ? -sx : sx, flipY ? -sy : sy, 1f);
        Matrix.translateM(m, 0, -0.5f, -0.5f, 0f);
        return m;
    }

    private static int norm(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    /** 画到窗口(默认帧缓冲)。YUV 时 Y 纹理由 draw 绑定在 0 号单元，U、V 在 1、2 号。 */
    private static class WindowDrawer extends LVDrawer {
        private final String mSampler;
        private final int[] mUv;
        private float mXScale = 1f;

        WindowDrawer(String sampler, int[] uv) {
            mSampler = sampler;
            mUv = uv;
        }

        @Override
        protected void onDrawPre(int width, int height, Type type, long timestamp, String sei) {
            if (programId == 0) {
                programId = GlUtil.createProgram(VERTEX_SHADER, WINDOW_FS_HEAD + mSampler + WINDOW_FS_MAIN);
                mGLAttrPosition = GLES20.glGetAttribLocation(programId, "position");
                mGLAttrTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
                mGLUniformMat = GLES20.glGetUniformLocation(programId, "texMat");
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (mUv != null) {
                GLES20.glUseProgram(programId);
                GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "xScale"), mXScale);
                for (int i = 0; i < 2; i++) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mUv[i]);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, i == 0 ? "uTexture" : "vTexture"), i + 1);
                }
            }
        }
    }
}

/*
 * Runs one display view on its own HandlerThread with an EGL context that draws to the view's
 * window surface or, when there is none, to a dummy pbuffer. Local camera frames arrive on an OES
 * texture through a SurfaceTexture. They are turned upright into RGB, passed to the render and
 * capture callbacks, shown, handed to any pending snapshot and rate-limited into the encoder
 * output. Remote I420 frames are copied in under a lock and uploaded as three planes drawn by a
 * YUV shader. Public setters only post work, so render state changes in posting order.
 */
package com.lanvitor.rtc.internal.render;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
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
 * 一个显示视图的渲染器：渲染线程和它的 EGL 上下文。旋转参数为逆时针角度，帧和摄像头的方向为顺时针角度。
 */
public class LVVideoRenderer {
    private static final String TAG = "LVVideoRenderer";

    /**
     * Callbacks to the owner; every one is invoked on the render thread.
     */
    public interface Delegate {
        /** @return 摄像头是否接收了该预览纹理 */
        boolean setPreviewTexture(SurfaceTexture previewTexture);

        void onFirstCaptureFrameDisplay(int width, int height);

        void updateOutputResolution(int encodeVideoWidth, int encodeVideoHeight,
                                    int realVideoWidth, int realVideoHeight);
    }

    /**
     * Common shape of the encoder sinks and the one-shot snapshot, so each can be stored as a
     * method reference or lambda.
     */
    private interface Output {
        void onOutputFrame(int textureId, int width, int height, long timestampNs);
    }

    /** 留边画黑色；xScale 为 0 时画 RGB，否则画 YUV 并去掉行跨度多出的部分 */
    private static final String WINDOW_FS = "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture, uTexture, vTexture;\n"
            + "uniform highp float xScale;\n"
            + "void main() {\n"
            + "    highp vec2 c = textureCoordinate;\n"
            + "    if (c.x < 0.0 || c.x > 1.0 || c.y < 0.0 || c.y > 1.0) {\n"
            + "        gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
            + "    } else if (xScale > 0.0) {\n"
            + "        c.x *= xScale;\n"
            + "        highp float y = 1.164 * (texture2D(inputImageTexture, c).r - 0.0625);\n"
            + "        highp float u = texture2D(uTexture, c).r - 0.5, v = texture2D(vTexture, c).r - 0.5;\n"
            + "        gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
            + "    } else {\n"
            + "        gl_FragColor = texture2D(inputImageTexture, c);\n"
            + "    }\n}";

    private final Delegate mDelegate;
    /**
     * Volatile fields are written by caller threads and read on the render thread without posting.
     */
    private volatile String mRenderId;
    /**
     * Created by startWorking and cleared by release, always under the instance lock, which post
     * also takes.
     */
    private Handler mHandler;
    private volatile Surface mSurface;
    /**
     * mWorking keeps start and stop from queuing GL init or teardown twice. mHasSetPreview records
     * whether the delegate accepted the SurfaceTexture, so it is offered again only until that
     * happens.
     */
    private volatile boolean mHasSetPreview, mWorking;

    // 以下只在渲染线程使用
    private EglBase mEgl;
    private boolean mHasWindow;
    private int mOesTexture;
    private SurfaceTexture mSurfaceTexture;
    private LVFBODrawer mCameraDrawer, mOutputDrawer;
    private WindowDrawer mWindowDrawer;
    private final int[] mYuvTextures = new int[3];
    /**
     * mIsLocal becomes true once any camera setting or a local prepare arrives and is never reset,
     * which turns on the SurfaceTexture path.
     */
    private boolean mIsLocal, mFirstFrameDone, mCameraSwitching, mFixedOutput, mFlip;
    private boolean mIsFront = true, mAutoRotate = true;
    /**
     * The display and camera angles are clockwise; the local and output rotations are
     * counter-clockwise and are negated before use.
     */
    private int mContentMode, mDisplayRotation, mLocalRotation, mOutputRotation;
    private int mSurfaceWidth, mSurfaceHeight, mCaptureWidth, mCaptureHeight, mCameraOrientation;
    private int mOutputFps, mEncodeWidth, mEncodeHeight, mRealOutputWidth, mRealOutputHeight;
    /**
     * Earliest timestamp at which the next encoder frame may go out; 0 lets the next frame through
     * at once.
     */
    private long mNextOutputNs;
    private Output mOutput, mSnapshot;
    private LVRenderCallback mRenderCallback;
    private LVVideoFrameCaptureCallback mFrameCaptureCallback;

    // 远端帧：调用线程拷贝进来，渲染线程上传；两者都锁 mRemoteFrame
    private final I420Frame mRemoteFrame = new I420Frame();
    /**
     * True while a drawRemoteFrame task is queued, so a burst of frames queues one task that draws
     * whichever frame is newest.
     */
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

    /**
     * Can be called repeatedly. The thread is created once, GL init is queued only when moving
     * from stopped to working, and preparePreview is queued on every call so a later call can
     * offer the preview texture again.
     */
    public synchronized void startWorking() {
        if (mHandler == null) {
            HandlerThread thread = new HandlerThread(TAG + "-" + mRenderId);
            thread.start();
            mHandler = new Handler(thread.getLooper());
        }
        if (!mWorking) {
            mWorking = true;
            // initGl runs before the preparePreview below because both are posted to the same
            // looper in order.
            post(this::initGl);
        }
        post(this::preparePreview);
    }

    public synchronized void stopWorking() {
        if (mWorking) {
            mWorking = false;
            // Cleared here so the next start offers the new SurfaceTexture, since releaseGl
            // destroys the current one.
            mHasSetPreview = false;
            post(this::releaseGl);
        }
    }

    public synchronized void release() {
        stopWorking();
        mSurface = null;
        if (mHandler != null) {
            // quitSafely lets the already queued releaseGl run before the thread ends; after this,
            // post returns false because mHandler is null.
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
    }

    public void initPreviewWindowSurface(Surface surface) {
        mSurface = surface;
    }

    public void preparePreviewWindowSurfaceGL(boolean isLocal) {
        post(() -> {
            // OR keeps a renderer local even if a later call passes false.
            mIsLocal |= isLocal;
            // Before initGl there is no EGL, and initGl picks up mSurface itself.
            if (mEgl != null) {
                setWindow(mSurface);
            }
            preparePreview();
        });
    }

    /** 等渲染线程换回 pbuffer 表面才返回 */
    public void destroyPreviewWindowSurface() {
        // Cleared first so a prepare task still in the queue cannot attach the surface being
        // destroyed.
        mSurface = null;
        CountDownLatch done = new CountDownLatch(1);
        // The second task runs only after the swap to pbuffer, so when the latch counts down the
        // window surface is no longer in use. If either post fails, there is no thread to wait
        // for.
        if (post(() -> {
            if (mHasWindow) {
                setWindow(null);
            }
        }) && post(done::countDown)) {
            try {
                // Waits at most 2 s so a stuck render thread cannot hold up the caller forever.
                done.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void setHasSetPreview(boolean hasSetPreview) {
        mHasSetPreview = hasSetPreview;
    }

    public void sendUpdateDisplaySurfaceSize(int width, int height) {
        post(() -> {
            mSurfaceWidth = width;
            mSurfaceHeight = height;
        });
    }

    /**
     * Setters like this one post the assignment, so render-thread fields are never written from
     * the caller thread; the value takes effect from the next frame drawn.
     */
    public void sendDisplaySurfaceRotate(int rotation) {
        post(() -> mDisplayRotation = rotation);
    }

    public void sendContentMode(int contentMode) {
        post(() -> mContentMode = contentMode);
    }

    public void sendIsHorizontalFlip(boolean flip) {
        post(() -> mFlip = flip);
    }

    public void sendLocalVideoRotate(int rotation) {
        post(() -> mLocalRotation = rotation);
    }

    public void sendOutputVideoRotate(int rotation) {
        post(() -> mOutputRotation = rotation);
    }

    public void sendEnableAutoRotate(boolean enable) {
        post(() -> mAutoRotate = enable);
    }

    public void sendCameraFacing(boolean isFront) {
        post(() -> mIsFront = isFront);
    }

    public void setCameraSwitching(boolean switching) {
        post(() -> mCameraSwitching = switching);
    }

    public void setCameraOrientation(int orientation) {
        post(() -> {
            mIsLocal = true;
            mCameraOrientation = orientation;
        });
    }

    public void updateCaptureResolution(int width, int height) {
        post(() -> {
            mIsLocal = true;
            mCaptureWidth = width;
            mCaptureHeight = height;
        });
    }

    public void setOutputFps(int fps) {
        post(() -> {
            mOutputFps = fps;
            // Resetting the deadline lets the next frame out at once under the new rate.
            mNextOutputNs = 0;
        });
    }

    public void setOutputInitResolution(int width, int height) {
        sendOutputResolutionChange(width, height, false);
    }

    /** @param fixedOrientation false 时宽高随画面横竖对调 */
    public void sendOutputResolutionChange(int width, int height, boolean fixedOrientation) {
        post(() -> {
            mEncodeWidth = width;
            mEncodeHeight = height;
            mFixedOutput = fixedOrientation;
            // Zeroing the last effective size makes output report it again through
            // updateOutputResolution on the next frame.
            mRealOutputWidth = mRealOutputHeight = 0;
        });
    }

    public void setOutputSurface(I420Reader2 reader) {
        // Each overload replaces the other, so only one encoder sink is active.
        post(() -> mOutput = reader::onOutputFrame);
    }

    public void setOutputSurface(TextureTransporter transporter) {
        post(() -> mOutput = transporter::onOutputFrame);
    }

    public void sendRenderCallback(LVRenderCallback callback) {
        post(() -> mRenderCallback = callback);
    }

    public void sendFrameCaptureCallback(LVVideoFrameCaptureCallback callback) {
        post(() -> mFrameCaptureCallback = callback);
    }

    /** 截取下一个摄像头帧，尺寸非正数时用帧尺寸 */
    public void sendTakeCameraSnapshot(int width, int height, LVSnapshotCallback callback) {
        // Queues a one-shot Output that the next camera frame consumes. A width or height of 0 or
        // less falls back to the frame size, e.g. (0, 360) on a 640x480 frame gives 640x360.
        boolean queued = mWorking && post(() -> mSnapshot = (texture, w, h, ts) ->
                takeSnapshot(texture, w, h, width > 0 ? width : w, height > 0 ? height : h, callback));
        // When not working or there is no thread, the callback fails at once with code -1 and no
        // bitmap.
        if (!queued && callback != null) {
            callback.onCameraSnapshotComplete(-1, null);
        }
    }

    /** 远端帧：拷贝后投递，只保留最新一帧 */
    public void onNewFrame(I420Frame frame) {
        synchronized (mRemoteFrame) {
            // The buffer is reallocated only when size or stride changes; otherwise it is reused,
            // so a steady stream copies without allocating.
            if (mRemoteFrame.width() != frame.width() || mRemoteFrame.height() != frame.height()
                    || mRemoteFrame.strideY() != frame.strideY()) {
                mRemoteFrame.resize(frame.width(), frame.height(), frame.strideY());
            }
            // duplicate plus clear copies the whole source buffer from index 0 without moving the
            // caller's position or limit.
            ByteBuffer src = frame.data().duplicate();
            src.clear();
            mRemoteFrame.data().clear();
            mRemoteFrame.data().put(src);
            mRemoteFrame.rotationDegrees(frame.rotationDegrees()).timeStamp(frame.timeStamp());
            // Only one draw task is queued at a time. If posting fails, mFramePending stays false
            // so a later frame tries again.
            if (!mFramePending) {
                mFramePending = post(this::drawRemoteFrame);
            }
        }
    }

    /** 在渲染线程执行，没有渲染线程时丢弃 */
    private synchronized boolean post(Runnable task) {
        // Synchronized so it cannot race with release clearing mHandler. Each task is wrapped so
        // that a RuntimeException is logged instead of escaping into the looper.
        return mHandler != null && mHandler.post(() -> run(task));
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            Logging.e(TAG, "render task failed: " + e.getMessage(), e);
        }
    }

    private void initGl() {
        mCameraDrawer = new LVFBODrawer();
        mOutputDrawer = new LVFBODrawer();
        mWindowDrawer = new WindowDrawer();
        // Created with CONFIG_RECORDABLE and no shared context. setWindow then makes the context
        // current, which must happen before any texture is created below.
        mEgl = EglBase.createEgl14(null, EglBase.CONFIG_RECORDABLE);
        setWindow(mSurface);
        for (int i = 0; i < 3; i++) {
            // Three empty 2D textures for the Y, U and V planes; drawRemoteFrame gives them
            // storage.
            mYuvTextures[i] = GlUtil.createTexture(false, 0, 0);
        }
    }

    /** surface 为 null 或创建失败时用 pbuffer 表面 */
    private void setWindow(Surface surface) {
        // The old surface is released first, so the context is bound to exactly one surface at a
        // time.
        mEgl.releaseSurface();
        mHasWindow = false;
        if (surface != null) {
            try {
                mEgl.createSurface(surface);
                mHasWindow = true;
            } catch (RuntimeException e) {
                Logging.e(TAG, "createSurface failed: " + e.getMessage());
            }
        }
        if (!mHasWindow) {
            // A dummy pbuffer keeps the context current without a window, so capture, callbacks
            // and encoder output go on while nothing is shown.
            mEgl.createDummyPbufferSurface();
        }
        mEgl.makeCurrent();
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLSurface window = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        int[] size = new int[2];
        // The queried size replaces any size sent earlier through sendUpdateDisplaySurfaceSize;
        // with only a pbuffer, the previous size is kept.
        if (mHasWindow && EGL14.eglQuerySurface(display, window, EGL14.EGL_WIDTH, size, 0)
                && EGL14.eglQuerySurface(display, window, EGL14.EGL_HEIGHT, size, 1)) {
            mSurfaceWidth = size[0];
            mSurfaceHeight = size[1];
        }
    }

    private void preparePreview() {
        // Remote renderers skip camera setup, and so does any call made before initGl.
        if (!mIsLocal || mEgl == null) {
            return;
        }
        if (mSurfaceTexture == null) {
            mOesTexture = GlUtil.createTexture(true, 0, 0);
            mSurfaceTexture = new SurfaceTexture(mOesTexture);
            // The listener's handler uses this render thread's looper, so onCameraFrame and
            // updateTexImage run on the thread that owns the context.
            mSurfaceTexture.setOnFrameAvailableListener(st -> run(this::onCameraFrame),
                    new Handler(Looper.myLooper()));
        }
        if (!mHasSetPreview) {
            // Tried on each call until the delegate reports that it accepted the texture.
            mHasSetPreview = mDelegate.setPreviewTexture(mSurfaceTexture);
        }
    }

    private void releaseGl() {
        // Teardown order: SurfaceTexture and its OES texture first, then the YUV textures and
        // drawers while the context is still current, and finally the EGL context.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{mOesTexture}, 0);
        }
        if (mEgl != null) {
            GLES20.glDeleteTextures(3, mYuvTextures, 0);
            mCameraDrawer.dispose();
            mOutputDrawer.dispose();
            mWindowDrawer.dispose();
            mEgl.release();
            mEgl = null;
        }
        // Reset so the next start reports the first frame and the output size again and lets
        // output through at once.
        mHasWindow = false;
        mFirstFrameDone = false;
        mRealOutputWidth = mRealOutputHeight = 0;
        mNextOutputNs = 0;
    }

    private void onCameraFrame() {
        if (mSurfaceTexture == null) {
            return;
        }
        // updateTexImage runs even for frames skipped below, because the SurfaceTexture delivers
        // new frames only after the current image is consumed.
        mSurfaceTexture.updateTexImage();
        // During a camera switch, or before the capture size is known, frames are consumed but not
        // drawn.
        if (mCameraSwitching || mCaptureWidth <= 0 || mCaptureHeight <= 0) {
            return;
        }
        long ts = Frame.currentTimeStampNanos();
        // 转正到屏幕方向
        int d = mDisplayRotation;
        // Example: a back camera with orientation 90 and display rotation 90 gives norm(0) = 0; a
        // front camera with orientation 270 and display 90 gives norm(360) = 0.
        int rotation = norm(mIsFront ? mCameraOrientation + d : mCameraOrientation - d);
        boolean swap = rotation % 180 != 0;
        // At 90 or 270 degrees the capture size is swapped, e.g. a 1280x720 capture becomes a
        // 720x1280 upright texture.
        int w = swap ? mCaptureHeight : mCaptureWidth, h = swap ? mCaptureWidth : mCaptureHeight;
        float[] matrix = new float[16];
        mSurfaceTexture.getTransformMatrix(matrix);
        // The rotation is applied on top of the SurfaceTexture transform; SCALE_TO_FILL with equal
        // source and target sizes means nothing is cropped.
        int texture = mCameraDrawer.draw(mOesTexture, w, h,
                texMatrix(matrix, rotation, w, h, w, h, LVDisplayView.CONTENT_MODE_SCALE_TO_FILL, false), Type.OES, ts, null);
        if (mRenderCallback != null) {
            // The callback may return a different texture, e.g. the beauty filter's output, and
            // every later step uses that texture.
            texture = mRenderCallback.onRenderFrame(texture, w, h);
        }
        if (mFrameCaptureCallback != null) {
            mFrameCaptureCallback.onVideoFrameCaptured(texture, w, h, ts);
        }
        // The preview is mirrored when exactly one of front camera and flip is set. The
        // counter-clockwise local rotation is negated, e.g. 90 becomes 270. xScale 0 selects the
        // RGB branch.
        drawToWindow(texture, w, h, norm(-mLocalRotation), mIsFront != mFlip, ts, 0f);
        if (!mFirstFrameDone) {
            mFirstFrameDone = true;
            mDelegate.onFirstCaptureFrameDisplay(w, h);
        }
        // The request is read and cleared before the call, so each request fires once and a
        // request queued later targets a later frame.
        Output snapshot = mSnapshot;
        mSnapshot = null;
        if (snapshot != null) {
            snapshot.onOutputFrame(texture, w, h, ts);
        }
        output(texture, w, h, ts);
    }

    private void output(int texture, int w, int h, long ts) {
        if (mOutput == null || mEncodeWidth <= 0 || mEncodeHeight <= 0) {
            return;
        }
        // Rate limit: at 15 fps the interval is 66,666,666 ns. Taking the maximum of the old
        // deadline plus one interval and ts plus half an interval keeps an even cadence, but after
        // a stall it restarts from the current frame instead of letting a burst through.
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
        int ow = mEncodeWidth, oh = mEncodeHeight;
        // Unless fixed, the encode size follows the picture's orientation, e.g. 1280x720 with a
        // portrait 720x1280 picture at rotation 0 becomes 720x1280. A square size is never
        // swapped.
        if (!mFixedOutput && ow != oh && (ow > oh) != (swap ? h > w : w > h)) {
            ow = mEncodeHeight;
            oh = mEncodeWidth;
        }
        // The delegate is told only about changes, and it gets both the configured and the
        // effective size.
        if (ow != mRealOutputWidth || oh != mRealOutputHeight) {
            mRealOutputWidth = ow;
            mRealOutputHeight = oh;
            mDelegate.updateOutputResolution(mEncodeWidth, mEncodeHeight, ow, oh);
        }
        // Aspect fill crops the picture to the encode size, so it is neither stretched nor
        // letterboxed.
        int outTexture = mOutputDrawer.draw(texture, ow, oh,
                texMatrix(null, rotation, w, h, ow, oh, LVDisplayView.CONTENT_MODE_SCALE_ASPECT_FILL, false),
                Type.RGB, ts, null);
        mOutput.onOutputFrame(outTexture, ow, oh, ts);
    }

    private void takeSnapshot(int texture, int w, int h, int sw, int sh, LVSnapshotCallback callback) {
        // RGBA at 4 bytes per pixel, e.g. 921,600 bytes for 640x360, which matches the byte layout
        // ARGB_8888 expects in copyPixelsFromBuffer.
        ByteBuffer pixels = ByteBuffer.allocateDirect(sw * sh * 4);
        LVFBODrawer drawer = new LVFBODrawer() {
            @Override
            protected int onDrawPro(long timestamp) {
                // FBO 仍绑定着
                GLES20.glReadPixels(0, 0, sw, sh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                return super.onDrawPro(timestamp);
            }
        };
        // 旋转 180 度再镜像即上下翻转，第一行是画面顶部
        drawer.draw(texture, sw, sh, texMatrix(null, 180, w, h, sw, sh, LVDisplayView.CONTENT_MODE_SCALE_ASPECT_FILL, true),
                Type.RGB, 0, null);
        // Each snapshot uses its own drawer and disposes of it at once, so no GL objects are kept
        // between requests.
        drawer.dispose();
        Bitmap bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // Runs on the render thread with code 0.
        callback.onCameraSnapshotComplete(0, bitmap);
    }

    private void drawRemoteFrame() {
        I420Frame f = mRemoteFrame;
        int w, h, rotation;
        float xScale;
        long ts;
        // The lock is held through the upload so onNewFrame cannot overwrite the buffer halfway;
        // drawing happens after the lock is released, using copied locals.
        synchronized (f) {
            // Cleared first so a frame that arrives during this upload schedules another draw.
            mFramePending = false;
            // Without a window the frame is dropped, not kept for later.
            if (!mHasWindow) {
                return;
            }
            int stride = f.strideY();
            h = f.height();
            // Alignment 1 is needed because plane rows need not be multiples of 4 bytes, e.g. a
            // stride of 642 gives chroma rows of 321 bytes.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            for (int i = 0, offset = 0; i < 3; i++) {
                // The planes are packed Y, U, V, with chroma at half size in each direction. With
                // stride 640 and height 480, U starts at 307,200 and V at 384,000.
                int pw = i == 0 ? stride : stride / 2, ph = i == 0 ? h : h / 2;
                f.data().position(offset);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, f.data().slice());
                offset += pw * ph;
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            w = f.width();
            // xScale is the share of each row that holds picture, e.g. width 630 in stride 640
            // gives 0.984. The shader scales x by it to drop the padding, and any non-zero value
            // selects the YUV branch.
            xScale = stride > 0 ? (float) w / stride : 1f;
            rotation = f.rotationDegrees();
            ts = f.timeStamp();
        }
        // 远端帧标记的 180 度表示上传后的纹理是倒立的(glTexImage2D 把第一行放在 t = 0，窗口里在底部)；
        // 转 180 度扶正但左右颠倒，所以再镜像一次才是原样，要求水平翻转时不镜像
        drawToWindow(mYuvTextures[0], w, h, norm(rotation), !mFlip, ts, xScale);
    }

    private void drawToWindow(int texture, int w, int h, int cw, boolean mirror, long ts, float xScale) {
        if (!mHasWindow) {
            return;
        }
        // Until the surface size is known, the target falls back to the rotated frame size, so
        // nothing is scaled.
        boolean swap = cw % 180 != 0;
        int dw = mSurfaceWidth > 0 ? mSurfaceWidth : (swap ? h : w);
        int dh = mSurfaceHeight > 0 ? mSurfaceHeight : (swap ? w : h);
        // Set before the draw because WindowDrawer.onDrawPre passes it to the shader.
        mWindowDrawer.mXScale = xScale;
        mWindowDrawer.draw(texture, dw, dh, texMatrix(null, cw, w, h, dw, dh, mContentMode, mirror), Type.RGB, ts, null);
        // Presents the frame; this point is reached only with a window surface, since the method
        // returns early without one.
        mEgl.swapBuffers();
    }

    /** m(null 为单位阵)之后：顺时针旋转 cw 度，按内容模式放进 dw x dh */
    private static float[] texMatrix(float[] m, int cw, int w, int h, int dw, int dh, int contentMode, boolean mirror) {
        // Works on texture coordinates around the centre (0.5, 0.5): translate, rotate, scale,
        // then translate back. A scale above 1 samples outside [0,1], which WINDOW_FS paints black
        // as letterbox; a scale below 1 crops.
        boolean swap = cw % 180 != 0;
        float rw = swap ? h : w, rh = swap ? w : h, sx = 1f, sy = 1f;
        if (contentMode != LVDisplayView.CONTENT_MODE_SCALE_TO_FILL) {
            float s = contentMode == LVDisplayView.CONTENT_MODE_SCALE_ASPECT_FIT
                    ? Math.min(dw / rw, dh / rh) : Math.max(dw / rw, dh / rh);
            // Aspect-fit example: a 640x480 frame in a 1080x1080 target gives s = 1.6875, sx = 1
            // and sy = 1.333, so bars appear above and below.
            sx = dw / (rw * s);
            sy = dh / (rh * s);
        }
        if (m == null) {
            m = new float[16];
            Matrix.setIdentityM(m, 0);
        }
        Matrix.translateM(m, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(m, 0, cw, 0f, 0f, 1f);
        // A negative x scale mirrors the picture horizontally about the centre.
        Matrix.scaleM(m, 0, mirror ? -sx : sx, sy, 1f);
        Matrix.translateM(m, 0, -0.5f, -0.5f, 0f);
        return m;
    }

    private static int norm(int degrees) {
        // Maps any integer into 0..359, e.g. -90 becomes 270 and 450 becomes 90.
        return ((degrees % 360) + 360) % 360;
    }

    /** 画到窗口；U、V 在 1、2 号纹理单元 */
    private class WindowDrawer extends LVDrawer {
        /**
         * Set by drawToWindow before each draw; 0 selects the RGB branch.
         */
        private float mXScale;

        @Override
        protected void onDrawPre(int width, int height, Type type, long timestamp, String sei) {
            // The program is built on the first draw on the render thread; it reuses the parent's
            // vertex shader with the fragment shader that can also draw YUV.
            if (programId == 0) {
                programId = GlUtil.createProgram(VERTEX_SHADER, WINDOW_FS);
                mGLAttrPosition = GLES20.glGetAttribLocation(programId, "position");
                mGLAttrTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
                mGLUniformMat = GLES20.glGetUniformLocation(programId, "texMat");
            }
            // Binds the default framebuffer so the draw goes to the current EGL surface, not to a
            // framebuffer left bound by an earlier drawer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            GLES20.glUseProgram(programId);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "xScale"), mXScale);
            // The U and V textures are bound to units 1 and 2 on every draw; RGB frames leave them
            // unused because xScale is 0.
            for (int i = 1; i < 3; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mYuvTextures[i]);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, i == 1 ? "uTexture" : "vTexture"), i);
            }
        }
    }
}

/*
 * Renders each input texture into an ImageReader surface through its own EGL context, then reads
 * the RGBA image back on the given handler's thread, converts it to I420 and passes it with its
 * SEI string to the observer. init must be called before the first draw. onDrawPre queues the
 * frame's timestamp and SEI, makes the context current and builds the program; onDrawPro swaps
 * buffers and detaches the context from the drawing thread. When an image arrives, its timestamp
 * selects the matching SEI from SeiFinder.
 */
package com.lanvitor.rtc.internal.render;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.src.EglBase;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer.Type;
import com.lanvitor.rtc.internal.src.YuvHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 将纹理绘制到ImageReader的Surface上，取出RGBA数据转换为I420后通过{@link I420Observer}回调。
 */

@SuppressLint("NewApi")
public class LVI420Drawer extends LVDrawer implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "LVI420Drawer";
    private EGLContext sharedContext;
    private EglBase eglBase;
    private I420Observer observer;
    private HandlerThread handlerThread;
    private Handler handler;
    private ImageReader imageReader;
    private int width, height;
    private Type type;
    private SeiFinder seiFinder;

    /**
     * 传入openGl上下文,和结果回调
     *
     * @param sharedContext 外部openGl上下文
     * @param observer      结果回调
     * @param handler       处理图像及回调所在线程的Handler
     */
    public void init(EGLContext sharedContext, I420Observer observer, Handler handler) {
        this.sharedContext = sharedContext;
        this.observer = observer;
        this.handler = handler;
        seiFinder = new SeiFinder();
    }

    /**
     * 创建OpenGl环境
     */
    @Override
    protected void onDrawPre(int width, int height, Type type, long timestamp, String sei) {
        // Posted rather than added directly so seiFinder is only touched on the handler's thread,
        // where processOutput also reads it.
        handler.post(() -> seiFinder.add(timestamp, sei));
        if (this.width != width || this.height != height) {
            releaseImageReader();
            this.width = width;
            this.height = height;
            // RGBA格式，取出后再转换为I420
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(this, handler);
            // The recordable context is created from the shared one passed to init, so the
            // caller's input texture id can be sampled here.
            eglBase = EglBase.createEgl14(sharedContext, EglBase.CONFIG_RECORDABLE);
            eglBase.createSurface(imageReader.getSurface());
        }
        // Made current before the program is built: onDrawPro detaches it after every frame.
        eglBase.makeCurrent();
        if (this.type != type) {
            deleteProg();
            this.type = type;
            Logging.d(TAG, "Create " + type + " OpenGL program.");
            programId = GlUtil.createProgram(VERTEX_SHADER, type == Type.RGB ? RGB_FRAGMENT_SHADER : OES_FRAGMENT_SHADER);
            mGLAttrPosition = GLES20.glGetAttribLocation(programId, "position");
            mGLAttrTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
            mGLUniformMat = GLES20.glGetUniformLocation(programId, "texMat");
        }
    }

    /**
     * 交换缓冲并解绑OpenGl上下文
     */
    @Override
    protected int onDrawPro(long timestamp) {
        eglBase.swapBuffers(timestamp);
        // 交换完buffer后，将上下文从该线程解绑
        eglBase.detachCurrent();
        return super.onDrawPro(timestamp);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        processOutput(reader);
    }

    /**
     * Frees the reader, its EGL context and the program; clearing type makes a later draw build
     * the program again.
     */
    public void dispose() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
        }
        releaseImageReader();
        deleteProg();
        observer = null;
        type = null;
    }

    @SuppressLint("NewApi")
    private void releaseImageReader() {
        if (eglBase != null && eglBase.hasSurface()) {
            eglBase.releaseSurface();
            eglBase.release();
            eglBase = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        // Zeroing the size makes the next onDrawPre recreate the reader and the EGL surface.
        height = width = 0;
    }

    private void processOutput(ImageReader reader) {
        Image image = null;
        try {
            // acquireLatestImage discards older queued images, so when frames back up only the
            // newest one is converted.
            image = reader.acquireLatestImage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            Logging.e(TAG, e.toString());
        }
        if (image == null) {
            return;
        }
        // RGBA只有一个平面
        try {
            Image.Plane[] planes = image.getPlanes();
            if (planes == null || planes.length != 1 || planes[0] == null) {
                return;
            }
            ByteBuffer src = planes[0].getBuffer();
            if (src == null) {
                return;
            }
            // I420 needs width*height luma bytes plus two quarter-size chroma planes; for example,
            // 640x480 gives 307200 + 2*76800 = 460800 bytes.
            ByteBuffer dst = ByteBuffer.allocateDirect(width * height * 3 / 2);
            // The row stride is passed because rows in the RGBA plane can be padded beyond width*4
            // bytes.
            YuvHelper.RGBAToI420(dst, src, planes[0].getRowStride(), width, height);
            observer.onBuffer(dst, width, height, image.getTimestamp(), seiFinder.get(image.getTimestamp()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            Logging.e(TAG, e.getMessage());
        } finally {
            // Closing returns the image to the reader, which holds at most two at a time.
            image.close();
        }

    }

    public interface I420Observer {
        void onBuffer(ByteBuffer buffer, int width, int height, long timeStamp, String sei);
    }

    private static void writeToSDCard(ByteBuffer buffer) {
        String path = "/sdcard/temp/" + System.currentTimeMillis() + ".yuv";
        Logging.d(TAG, "writeToSDCard: " + path);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            buffer.rewind();
            byte[] buf = new byte[buffer.capacity()];
            buffer.get(buf);
            fileOutputStream.write(buf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues (timestamp, SEI) pairs in draw order so each read-back image can find the SEI of the
     * frame it came from.
     */
    private static class SeiFinder {

        private static class SeiInfo {

            private SeiInfo(long timestamp, String sei) {
                this.timestamp = timestamp;
                this.sei = sei;
            }

            private final long timestamp;
            private final String sei;
        }

        private final List<SeiInfo> seiInfos = new ArrayList<>(10);

        private void add(long timestamp, String sei) {
            seiInfos.add(new SeiInfo(timestamp, sei));
        }

        /**
         * Searches from the newest entry for the latest one not newer than timestamp, then drops
         * that entry and all older ones. For example, with entries at 10, 20 and 30, get(25)
         * returns the SEI of 20 and leaves only 30; get(5) returns null and removes nothing.
         */
        private String get(long timestamp) {
            int needSeiInfoIndex = -1;
            for (int i = seiInfos.size() - 1; i > -1; i--) {
                if (seiInfos.get(i).timestamp <= timestamp) {
                    needSeiInfoIndex = i;
                    break;
                }
            }
            if (needSeiInfoIndex == -1) {
                return null;
            }
            SeiInfo res = seiInfos.get(needSeiInfoIndex);
            seiInfos.removeAll(seiInfos.subList(0, needSeiInfoIndex + 1));
            return res.sei;
        }
    }
}

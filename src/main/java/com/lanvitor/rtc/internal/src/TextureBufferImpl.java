/*
 * Describes a GL texture frame without owning pixel data. toI420 runs the YuvConverter on the
 * handler's thread and blocks for the result, and release runs the supplied callback. cropAndScale
 * returns a view over the same texture with an adjusted matrix and no callback.
 */
package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;

/** 纹理帧：toI420 在 toI420Handler 的线程上转换，release 执行释放回调 */
public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int mWidth, mHeight, mId;
    private final Type mType;
    private final Matrix mTransformMatrix;
    private final Handler mToI420Handler;
    private final YuvConverter mYuvConverter;
    private final Runnable mReleaseCallback;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        mWidth = width;
        mHeight = height;
        mType = type;
        mId = id;
        mTransformMatrix = transformMatrix;
        mToI420Handler = toI420Handler;
        mYuvConverter = yuvConverter;
        mReleaseCallback = releaseCallback;
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public int getTextureId() {
        return mId;
    }

    @Override
    public Matrix getTransformMatrix() {
        return mTransformMatrix;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        FutureTask<VideoFrame.I420Buffer> task = new FutureTask<>(() -> mYuvConverter.convert(this));
        // On the handler's own thread the task runs inline, since posting and then waiting there
        // would never return.
        if (Looper.myLooper() == mToI420Handler.getLooper()) {
            task.run();
        } else if (!mToI420Handler.post(task)) {
            throw new IllegalStateException("toI420 handler is dead");
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (Exception e) {
            // An ExecutionException from get is unwrapped to the converter's own exception.
            throw new RuntimeException(e.getCause());
        }
    }

    @Override
    public void release() {
        if (mReleaseCallback != null) {
            mReleaseCallback.run();
        }
    }

    /** 共享同一纹理，只改纹理矩阵与尺寸；新缓冲区的 release 不释放原缓冲区 */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        Matrix matrix = mTransformMatrix == null ? new Matrix() : new Matrix(mTransformMatrix);
        // Pre-operations apply before the existing transform, so the crop is given in normalized
        // texture coordinates; for example, cropX 160 of width 640 shifts by 0.25.
        matrix.preTranslate(cropX / (float) mWidth, cropY / (float) mHeight);
        matrix.preScale(cropWidth / (float) mWidth, cropHeight / (float) mHeight);
        // With a null callback, release on the result does nothing, so the texture's lifetime
        // stays tied to the source buffer.
        return new TextureBufferImpl(scaleWidth, scaleHeight, mType, mId, matrix, mToI420Handler,
                mYuvConverter, null);
    }
}

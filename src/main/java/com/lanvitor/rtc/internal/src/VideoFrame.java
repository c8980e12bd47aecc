/*
 * A frame is a thin holder of one buffer. The buffer interfaces define dimensions, conversion to
 * I420, cropping and release. The I420 variant exposes planes and strides, and the texture variant
 * exposes a texture id and a matrix. Releasing the frame releases its buffer.
 */
package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;

import java.nio.ByteBuffer;

/**
 * 一帧视频。
 */
public class VideoFrame {

    /**
     * 视频帧缓冲区，I420 或纹理。
     */
    public interface Buffer {
        int getWidth();

        int getHeight();

        /**
         * 转换为 I420，返回的缓冲区需要调用者 release。
         */
        I420Buffer toI420();

        void release();

        /**
         * 裁剪 (cropX, cropY, cropWidth, cropHeight) 区域并缩放到 scaleWidth x scaleHeight，返回新的缓冲区。
         */
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    /**
     * I420 缓冲区：Y 平面全尺寸，U、V 平面宽高各一半。
     */
    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    /**
     * 纹理缓冲区。
     */
    public interface TextureBuffer extends Buffer {
        enum Type {
            OES,
            RGB
        }

        Type getType();

        int getTextureId();

        /**
         * 纹理坐标的变换矩阵，可为 null(单位矩阵)。
         */
        Matrix getTransformMatrix();
    }

    /**
     * The frame keeps the reference it is given, so release frees exactly the buffer passed to the
     * constructor.
     */
    private final Buffer buffer;

    public VideoFrame(Buffer buffer) {
        this.buffer = buffer;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public void release() {
        buffer.release();
    }
}

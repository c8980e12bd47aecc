package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/**
 * Java 内存中的 I420 缓冲区：Y、U、V 依次紧密排列在一个直接缓冲区里，
 * Y 跨度为宽，U、V 为宽的一半。
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mData;

    private JavaI420Buffer(int width, int height, ByteBuffer data) {
        mWidth = width;
        mHeight = height;
        mData = data;
    }

    static int size(int width, int height) {
        return width * height + 2 * (width / 2) * (height / 2);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(size(width, height)));
    }

    /**
     * @param data 紧密排列的 I420 数据，至少 {@link #size} 字节
     */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer data) {
        return new JavaI420Buffer(width, height, data);
    }

    private ByteBuffer plane(int offset, int length) {
        ByteBuffer b = mData.duplicate();
        b.position(offset);
        b.limit(offset + length);
        return b.slice();
    }

    @Override
    public ByteBuffer getDataY() {
        return plane(0, mWidth * mHeight);
    }

    @Override
    public ByteBuffer getDataU() {
        return plane(mWidth * mHeight, (mWidth / 2) * (mHeight / 2));
    }

    @Override
    public ByteBuffer getDataV() {
        int chroma = (mWidth / 2) * (mHeight / 2);
        return plane(mWidth * mHeight + chroma, chroma);
    }

    @Override
    public int getStrideY() {
        return mWidth;
    }

    @Override
    public int getStrideU() {
        return mWidth / 2;
    }

    @Override
    public int getStrideV() {
        return mWidth / 2;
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
        return this;
    }

    /**
     * 直接内存由 GC 回收，这里没有要释放的东西，可重复调用。
     */
    @Override
    public void release() {
    }

    /**
     * 先裁剪再最近邻缩放三个平面。
     */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        JavaI420Buffer dst = allocate(scaleWidth, scaleHeight);
        scalePlane(getDataY(), mWidth, cropX, cropY, cropWidth, cropHeight, dst.getDataY(), scaleWidth, scaleHeight);
        scalePlane(getDataU(), mWidth / 2, cropX / 2, cropY / 2, cropWidth / 2, cropHeight / 2,
                dst.getDataU(), scaleWidth / 2, scaleHeight / 2);
        scalePlane(getDataV(), mWidth / 2, cropX / 2, cropY / 2, cropWidth / 2, cropHeight / 2,
                dst.getDataV(), scaleWidth / 2, scaleHeight / 2);
        return dst;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int x, int y, int w, int h,
                                   ByteBuffer dst, int dstW, int dstH) {
        for (int r = 0; r < dstH; r++) {
            int srcRow = (y + r * h / dstH) * srcStride + x;
            for (int c = 0; c < dstW; c++) {
                dst.put(r * dstW + c, src.get(srcRow + c * w / dstW));
            }
        }
    }
}

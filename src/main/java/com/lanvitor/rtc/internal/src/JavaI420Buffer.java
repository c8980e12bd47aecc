/*
 * Wraps one tightly packed buffer laid out as Y, then U, then V, and slices plane views on demand.
 * cropAndScale allocates a new packed direct buffer and fills it by nearest-neighbour sampling
 * through those same plane views.
 */
package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/** Y、U、V 紧密排列的 I420 缓冲区，Y 跨度为宽，U、V 为宽的一半 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int mWidth, mHeight;
    private final ByteBuffer mData;

    private JavaI420Buffer(int width, int height, ByteBuffer data) {
        mWidth = width;
        mHeight = height;
        mData = data;
    }

    /**
     * Chroma planes use floored half sizes, so 5x3 gives 15 + 2*2*1 = 19 bytes.
     */
    static int size(int width, int height) {
        return width * height + 2 * (width / 2) * (height / 2);
    }

    public static JavaI420Buffer wrap(int width, int height, ByteBuffer data) {
        return new JavaI420Buffer(width, height, data);
    }

    /** 0、1、2 为 Y、U、V 平面 */
    private ByteBuffer plane(int i) {
        // For a 4x2 frame y is 8 and c is 2, so U spans [8,10) and V spans [10,12).
        int y = mWidth * mHeight, c = (mWidth / 2) * (mHeight / 2);
        // Working on a duplicate leaves the shared buffer's position and limit untouched between
        // calls.
        ByteBuffer b = mData.duplicate();
        b.position(i == 0 ? 0 : y + (i - 1) * c);
        b.limit(i == 0 ? y : y + i * c);
        return b.slice();
    }

    @Override
    public ByteBuffer getDataY() {
        return plane(0);
    }

    @Override
    public ByteBuffer getDataU() {
        return plane(1);
    }

    @Override
    public ByteBuffer getDataV() {
        return plane(2);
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

    @Override
    public void release() {
    }

    /** 裁剪后最近邻缩放 */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        JavaI420Buffer dst = wrap(scaleWidth, scaleHeight, ByteBuffer.allocateDirect(size(scaleWidth, scaleHeight)));
        // s is 1 for the Y plane and 2 for both chroma planes, which are halved in each direction.
        for (int i = 0, s = 1; i < 3; i++, s = 2) {
            ByteBuffer src = plane(i), out = dst.plane(i);
            int w = scaleWidth / s, h = scaleHeight / s;
            for (int r = 0; r < h; r++) {
                // r is scaled into the cropped height. For example, cropY 0, cropHeight 4 and h 2
                // pick rows 0 and 2, and each row is offset by cropX within a row of mWidth / s
                // bytes.
                int row = (cropY / s + r * (cropHeight / s) / h) * (mWidth / s) + cropX / s;
                for (int c = 0; c < w; c++) {
                    // Absolute get and put leave the slices' positions unchanged, and the column
                    // is scaled the same way as the row.
                    out.put(r * w + c, src.get(row + c * (cropWidth / s) / w));
                }
            }
        }
        return dst;
    }
}

/*
 * Reusable I420 frame: one direct buffer allocated by resize, with width, height, Y stride,
 * rotation and timestamp set through chained setters. format always reports I420.
 */
package com.lanvitor.rtc.internal.base;

import com.lanvitor.rtc.LVConstants;

import java.nio.ByteBuffer;

/**
 * I420 帧：数据为 Y(strideY*height)后接 U、V 的直接缓冲区。
 */
public class I420Frame extends Frame {
    private String mId;
    private int mRotationDegrees;
    private long mTimeStamp;
    private int mWidth;
    private int mHeight;
    private int mStrideY;
    private ByteBuffer mData;

    /**
     * Setters return this so a frame can be filled in one chained expression.
     */
    public I420Frame id(String id) {
        mId = id;
        return this;
    }

    public I420Frame rotationDegrees(int rotationDegrees) {
        mRotationDegrees = rotationDegrees;
        return this;
    }

    public int rotationDegrees() {
        return mRotationDegrees;
    }

    public I420Frame timeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
        return this;
    }

    public long timeStamp() {
        return mTimeStamp;
    }

    /**
     * @return 数据容量，resize 之前为 0
     */
    public int size() {
        return mData == null ? 0 : mData.capacity();
    }

    /**
     * 重新分配 strideY*height*3/2 字节的数据。
     */
    public void resize(int width, int height, int strideY) {
        mWidth = width;
        mHeight = height;
        mStrideY = strideY;
        // Each call allocates a new buffer and drops the old contents. For 640x480 with strideY
        // 640 that is 460800 bytes: 307200 for Y and 76800 each for U and V.
        mData = ByteBuffer.allocateDirect(strideY * height * 3 / 2);
    }

    /**
     * Returns the buffer itself, not a copy; its position is left to callers, which is why
     * I420Reader2 rewinds it before each listener.
     */
    public ByteBuffer data() {
        return mData;
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public int strideY() {
        return mStrideY;
    }

    public int format() {
        return LVConstants.VideoFrameType.I420;
    }
}

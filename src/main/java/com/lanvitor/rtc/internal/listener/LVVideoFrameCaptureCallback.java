package com.lanvitor.rtc.internal.listener;

/**
 * 本地采集帧回调：每个摄像头帧在渲染线程回调一次，此时渲染线程的 GL 上下文是当前上下文。
 */
public interface LVVideoFrameCaptureCallback {
    /**
     * @param textureId   摄像头帧(美颜后)的 RGB 纹理
     * @param width       纹理宽度
     * @param height      纹理高度
     * @param timestampNs 时间戳(纳秒)
     */
    void onVideoFrameCaptured(int textureId, int width, int height, long timestampNs);
}

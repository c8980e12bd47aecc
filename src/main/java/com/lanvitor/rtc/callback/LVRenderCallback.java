package com.lanvitor.rtc.callback;

/**
 * 本地渲染每一帧的纹理回调，在渲染线程调用。
 */
public interface LVRenderCallback {
    /**
     * @param textureId 摄像头帧的 RGB 纹理
     * @param width     纹理宽度
     * @param height    纹理高度
     * @return 处理后的纹理，不处理时返回 textureId
     */
    int onRenderFrame(int textureId, int width, int height);
}

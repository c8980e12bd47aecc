/*
 * Converts a texture to I420. It lazily creates a drawer on the first convert, renders the texture
 * with its transform into a drawer-owned texture, reads that back as RGBA through a framebuffer
 * kept between calls, and repacks it into a new direct I420 buffer. All GL state lives in fields,
 * so convert and release belong on the same GL thread.
 */
package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.render.LVFBODrawer;

import java.nio.ByteBuffer;

/**
 * 纹理转 I420：在 GL 线程把纹理画到自己的 FBO，读回 RGBA，再转换为 I420。
 */
public class YuvConverter {
    private LVFBODrawer mDrawer;
    private int mFrameBufferId;
    private ByteBuffer mRgba;

    /**
     * 须在有 GL 上下文的线程调用。
     */
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer buffer) {
        int width = buffer.getWidth(), height = buffer.getHeight();
        if (mDrawer == null) {
            mDrawer = new LVFBODrawer();
        }
        Matrix transform = buffer.getTransformMatrix();
        int texId = mDrawer.draw(buffer.getTextureId(), width, height,
                transform == null ? null : RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transform),
                buffer.getType(), 0, null);
        // The RGBA scratch buffer is reused while its size matches at 4 bytes per pixel; for
        // example, 640x480 needs 1228800 bytes.
        if (mRgba == null || mRgba.capacity() != width * height * 4) {
            mRgba = ByteBuffer.allocateDirect(width * height * 4);
        }
        // The returned id is stored and passed back on the next call, and release deletes it when
        // nonzero.
        mFrameBufferId = GlUtil.readPixels(mFrameBufferId, texId, width, height, mRgba);
        ByteBuffer i420 = ByteBuffer.allocateDirect(JavaI420Buffer.size(width, height));
        // A negative stride tells the converter that rows are stored bottom-up, as glReadPixels
        // delivers them.
        YuvHelper.RGBAToI420(i420, mRgba, -width * 4, width, height);
        return JavaI420Buffer.wrap(width, height, i420);
    }

    /**
     * 须在 GL 线程调用。
     */
    public void release() {
        if (mDrawer != null) {
            mDrawer.dispose();
            mDrawer = null;
        }
        if (mFrameBufferId != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBufferId}, 0);
            mFrameBufferId = 0;
        }
        mRgba = null;
    }
}

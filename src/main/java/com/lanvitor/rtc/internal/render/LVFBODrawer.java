/*
 * Renders an RGB or OES input texture through a framebuffer object into an RGB texture it owns,
 * and returns that texture's id from draw. The texture and FBO are recreated only when the frame
 * size changes, and the shader program only when the input type changes. As a result, one texture
 * id is reused across frames and is overwritten by each following draw.
 */
package com.lanvitor.rtc.internal.render;

import android.opengl.GLES20;

import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer.Type;

/**
 * 输出FBO：将输入纹理（RGB或{@link com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer.Type#OES}）
 * 绘制到自己的RGB纹理上，并返回该纹理。
 */

public class LVFBODrawer extends LVDrawer {
    private static final String TAG = "LVFBODrawer";
    private int texId = 0, fboId = 0;
    private int width, height;
    private Type type;

    @Override
    protected void onDrawPre(int width, int height, Type type, long timestamp, String sei) {
        // Fields start at 0x0, so the first frame always takes this branch. For example, a
        // 1280x720 frame after a 640x480 one frees the old texture and FBO before allocating new
        // ones.
        if (this.width != width || this.height != height) {
            deleteTexture();
            this.width = width;
            this.height = height;
            texId = GlUtil.createTexture(false, width, height);
            int[] fboc = new int[1];
            // Generate FBO and bind it.
            GLES20.glGenFramebuffers(1, fboc, 0);
            fboId = fboc[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, texId, 0);
            // Detach from fbo.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        // type starts null, so the first frame builds the program; switching between RGB and OES
        // input rebuilds it with the matching fragment shader.
        if (this.type != type) {
            deleteProg();
            this.type = type;
            Logging.d(TAG, "Create " + type + " OpenGL program.");
            programId = GlUtil.createProgram(VERTEX_SHADER, type == Type.RGB ? RGB_FRAGMENT_SHADER : OES_FRAGMENT_SHADER);
            mGLAttrPosition = GLES20.glGetAttribLocation(programId, "position");
            mGLAttrTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
            mGLUniformMat = GLES20.glGetUniformLocation(programId, "texMat");
        }
        // Bound here so the base draw renders into texId; onDrawPro binds the default framebuffer
        // again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
    }

    @Override
    protected int onDrawPro(long timestamp) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return texId;
    }

    @Override
    public void dispose() {
        super.dispose();
        deleteTexture();
    }

    private void deleteTexture() {
        if (texId > 0) {
            int[] t = new int[]{texId};
            GLES20.glDeleteTextures(1, t, 0);
            texId = 0;
        }
        if (fboId > 0) {
            int[] f = new int[]{fboId};
            GLES20.glDeleteFramebuffers(1, f, 0);
            fboId = 0;
        }
    }
}

/*
 * Draws a source texture onto a full-viewport rectangle with a small shader program, and leaves
 * the render target and program setup to subclasses. draw first calls the onDrawPre hook, where a
 * subclass binds its target and sets programId and the attribute and uniform locations. It then
 * issues the draw and returns whatever onDrawPro yields. A GL context must be current on the
 * calling thread, since every step is a plain GLES20 call.
 */
package com.lanvitor.rtc.internal.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer.Type;

import java.nio.FloatBuffer;

/**
 * 绘制纹理到纹理的抽象类
 */

public abstract class LVDrawer {
    private static final String TAG = "LVDrawer";
    /**
     * texMat transforms only the texture coordinate, so a per-frame capture transform can be
     * applied; the position passes through unchanged.
     */
    protected static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "uniform mat4 texMat;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = (texMat * inputTextureCoordinate).xy;\n" +
                    "}";
    static final String RGB_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    /**
     * External OES textures need this extension and a samplerExternalOES; otherwise the shader
     * body matches the RGB one.
     */
    static final String OES_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
    // vertices of the full rectangle
    static final FloatBuffer FULL_RECTANGLE_BUFFER = GlUtil.createFloatBuffer(new float[]{
            -1.0f, -1.0f,   // Bottom left.
            1.0f, -1.0f,   // Bottom right.
            -1.0f, 1.0f,   // Top left.
            1.0f, 1.0f,   // Top right.
    });

    // texture vertices of the full rectangle
    static final FloatBuffer FULL_RECTANGLE_TEXTURE_BUFFER = GlUtil.createFloatBuffer(new float[]{
            0.0f, 0.0f,   // Bottom left.
            1.0f, 0.0f,   // Bottom right.
            0.0f, 1.0f,   // Top left.
            1.0f, 1.0f,   // Top right.
    });
    static final int SIZEOF_FLOAT = 4;

    protected int programId;
    protected int mGLAttrPosition;
    protected int mGLAttrTextureCoordinate;
    protected int mGLUniformMat;

    public int draw(int textureId, int width, int height, float[] matrix, Type type, long timestamp, String sei) {
        onDrawPre(width, height, type, timestamp, sei);
        // programId stays 0 until a subclass builds one, and locations are -1 when a name is not
        // found in the program, so a hook that skipped setup ends in the IllegalStateException
        // below.
        if (programId > 0 && mGLAttrPosition >= 0 && mGLAttrTextureCoordinate >= 0 && mGLUniformMat >= 0) {
            GLES20.glUseProgram(programId);
            GLES20.glEnableVertexAttribArray(mGLAttrPosition);
            // Two floats per vertex, tightly packed (stride 0), giving the four corners of
            // FULL_RECTANGLE_BUFFER.
            GLES20.glVertexAttribPointer(mGLAttrPosition, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_BUFFER);
            GLES20.glEnableVertexAttribArray(mGLAttrTextureCoordinate);
            GLES20.glVertexAttribPointer(mGLAttrTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEXTURE_BUFFER);
            // A null matrix becomes the identity, so texture coordinates pass through unchanged.
            if (matrix == null) {
                matrix = new float[16];
                Matrix.setIdentityM(matrix, 0);
            }
            GLES20.glUniformMatrix4fv(mGLUniformMat, 1, false, matrix, 0);
            GLES20.glViewport(0, 0, width, height);
            int bindType = (type == Type.OES) ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
            // The sampler uniform is never set, so it keeps its default of unit 0; that is why the
            // texture is bound on GL_TEXTURE0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(bindType, textureId);
            // Four vertices in strip order (bottom-left, bottom-right, top-left, top-right) form
            // two triangles that cover the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            // Unbinding and disabling afterwards leaves the texture, arrays and program unbound
            // for other code using this context.
            GLES20.glBindTexture(bindType, 0);
            GLES20.glDisableVertexAttribArray(mGLAttrPosition);
            GLES20.glDisableVertexAttribArray(mGLAttrTextureCoordinate);
            GLES20.glUseProgram(0);
            return onDrawPro(timestamp);
        } else {
            throw new IllegalStateException("Something no inited.");
        }
    }

    protected void onDrawPre(int width, int height, Type type, long timestamp, String sei) {

    }

    /**
     * Becomes draw's return value; a subclass may return its output texture id here.
     */
    protected int onDrawPro(long timestamp) {
        return 0;
    }

    public void dispose() {
        deleteProg();
    }

    protected void deleteProg() {
        if (programId > 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}

/*
 * Static OpenGL ES 2.0 helpers for the render code: direct float buffers for vertex data, texture
 * creation for camera OES and plain RGBA targets, shader program building, and framebuffer
 * readback. Every GL helper needs a current context on the calling thread. Helpers that bind a
 * texture or framebuffer unbind it before returning, so callers start again from the default
 * binding.
 */
package com.lanvitor.rtc.internal.capture.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlUtil {

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float, in native order as GL expects for client memory; position(0)
        // rewinds after put so reads start at the first coordinate.
        return ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(coords).position(0);
    }

    /** @param oes true 为 OES 纹理(不分配存储)，否则为 width x height 的 RGBA 纹理 */
    public static int createTexture(boolean oes, int width, int height) {
        int target = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // OES textures get their storage from the SurfaceTexture producer, so only 2D textures
        // allocate width x height RGBA storage here. A 0x0 size allocates nothing, and a later
        // glTexImage2D fills it.
        if (!oes) {
            GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        // 放大过滤默认即为 GL_LINEAR
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // Clamping stops linear filtering from blending pixels from opposite edges at the borders.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    /** 编译或链接失败时抛出 RuntimeException */
    public static int createProgram(String vertexShader, String fragmentShader) {
        int program = GLES20.glCreateProgram();
        String[] sources = {vertexShader, fragmentShader};
        int[] status = new int[1];
        // Index 0 compiles the vertex shader and index 1 the fragment shader, and both reuse the
        // same status array.
        for (int i = 0; i < 2; i++) {
            int shader = GLES20.glCreateShader(i == 0 ? GLES20.GL_VERTEX_SHADER : GLES20.GL_FRAGMENT_SHADER);
            GLES20.glShaderSource(shader, sources[i]);
            GLES20.glCompileShader(shader);
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            // 已附加的着色器随程序一起释放
            GLES20.glAttachShader(program, shader);
            GLES20.glDeleteShader(shader);
            // On a compile failure check deletes the program and throws with the shader log, so
            // the loop never attaches a second shader to a failed program.
            check(program, status, GLES20.glGetShaderInfoLog(shader));
        }
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        check(program, status, GLES20.glGetProgramInfoLog(program));
        return program;
    }

    /**
     * Shared failure path: any status other than GL_TRUE deletes the program before throwing, so
     * the caller never receives a half-built program id.
     */
    private static void check(int program, int[] status, String log) {
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not create program: " + log);
        }
    }

    /**
     * 经 fbo 把 2D 纹理读回为 RGBA(行自下而上)；fbo 为 0 时新建。
     *
     * @return 所用的 fbo
     */
    public static int readPixels(int fbo, int textureId, int width, int height, ByteBuffer rgba) {
        // Passing 0 creates a framebuffer; callers keep the returned id and pass it back on later
        // calls to reuse it.
        if (fbo == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            fbo = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        // Attaching the texture as color attachment 0 makes glReadPixels read its contents. rgba
        // must hold width*height*4 bytes, e.g. 1,228,800 for 640x480.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        // Restores the default framebuffer; the texture stays attached to fbo until it is
        // reattached or deleted.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return fbo;
    }
}

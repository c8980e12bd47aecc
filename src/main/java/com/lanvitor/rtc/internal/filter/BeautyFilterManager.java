/*
 * Applies skin smoothing as a render callback on the local camera path. onRenderFrame gets each
 * RGB camera texture on the render thread. At level 0 or below it returns the texture unchanged;
 * above 0 it returns a new texture drawn through an edge-preserving blur shader. The level can be
 * written from any thread and is read once per frame. The drawer and its program belong to the EGL
 * context that was current when they were built, and they are rebuilt when that context changes.
 */
package com.lanvitor.rtc.internal.filter;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;

import com.lanvitor.rtc.callback.LVRenderCallback;
import com.lanvitor.rtc.internal.capture.gles.GlUtil;
import com.lanvitor.rtc.internal.render.LVFBODrawer;
import com.lanvitor.rtc.internal.src.VideoFrame.TextureBuffer.Type;

/** 美颜：在渲染线程上对摄像头纹理磨皮 */
public class BeautyFilterManager implements LVRenderCallback {
    /** 3x3 邻域(间隔 2 像素)按颜色差加权平均，再按强度与原色混合 */
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\nuniform highp vec2 texelStep;\nuniform float strength;\n"
            + "void main() {\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 sum = color.rgb;\n    float weight = 1.0;\n"
            + "    for (int x = -1; x <= 1; x++) {\n        for (int y = -1; y <= 1; y++) {\n"
            + "            vec3 c = texture2D(inputImageTexture, textureCoordinate + 2.0 * vec2(float(x), float(y)) * texelStep).rgb;\n"
            + "            float w = 1.0 - min(distance(c, color.rgb) * 3.0, 1.0);\n"
            + "            sum += c * w;\n            weight += w;\n        }\n    }\n"
            + "    gl_FragColor = vec4(mix(color.rgb, sum / weight, strength), color.a);\n}";
    /**
     * Volatile because setBeautyLevel runs on a caller thread while onRenderFrame reads it on the
     * render thread. For example, 50 gives strength 0.5, an even mix of original and smoothed
     * colour.
     */
    private volatile int mLevel;
    private SmoothDrawer mDrawer;
    /**
     * The context mDrawer was created under; it is compared with the current context on every
     * smoothed frame.
     */
    private EGLContext mDrawerContext;

    /** @param level 0..100，0 为关闭 */
    public void setBeautyLevel(int level) {
        mLevel = level;
    }

    public int getBeautyLevel() {
        return mLevel;
    }

    @Override
    public int onRenderFrame(int textureId, int width, int height) {
        if (mLevel <= 0) {
            return textureId;
        }
        // 渲染器重启后是新的上下文
        EGLContext context = EGL14.eglGetCurrentContext();
        // A mismatch builds a fresh drawer, and so does the first frame, when mDrawerContext is
        // still null. The new drawer compiles its program on its first draw.
        if (!context.equals(mDrawerContext)) {
            mDrawer = new SmoothDrawer();
            mDrawerContext = context;
        }
        // Draws into the drawer's framebuffer and returns the resulting texture, which later
        // stages such as preview and encoding then use. The timestamp is 0 and the matrix and SEI
        // are null, because only the pixels matter here.
        return mDrawer.draw(textureId, width, height, null, Type.RGB, 0, null);
    }

    private class SmoothDrawer extends LVFBODrawer {
        /**
         * Id of the smoothing program this drawer built; it is 0 until the first draw.
         */
        private int mProgram;

        @Override
        protected void onDrawPre(int width, int height, Type type, long timestamp, String sei) {
            // 父类绑定 FBO，程序换成磨皮的(顶点着色器用父类的)
            super.onDrawPre(width, height, type, timestamp, sei);
            // If programId differs from the program built here, which happens on the first draw,
            // deleteProg is called and the smoothing program takes its place. The attribute and
            // uniform locations are then looked up again under the parent's names.
            if (programId != mProgram) {
                deleteProg();
                programId = mProgram = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
                mGLAttrPosition = GLES20.glGetAttribLocation(programId, "position");
                mGLAttrTextureCoordinate = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
                mGLUniformMat = GLES20.glGetUniformLocation(programId, "texMat");
            }
            GLES20.glUseProgram(programId);
            // texelStep is one pixel in texture coordinates, e.g. 1/720 for a 720-wide frame. The
            // shader samples at twice that step, so neighbours lie 2 pixels apart. The locations
            // are looked up on every frame.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(programId, "texelStep"), 1f / width, 1f / height);
            // The level maps linearly to mix strength, e.g. 30 gives 0.3 and 100 gives the fully
            // smoothed colour.
            GLES20.glUniform1f(GLES20.glGetUniformLocation(programId, "strength"), mLevel / 100f);
        }
    }
}

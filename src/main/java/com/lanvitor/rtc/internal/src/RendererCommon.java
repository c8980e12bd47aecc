/*
 * Converts between a column-major 4x4 GL matrix and a 3x3 Matrix. The x, y and w rows and columns
 * are kept and the z ones are dropped, then rebuilt as identity on the way back.
 */
package com.lanvitor.rtc.internal.src;

import android.graphics.Matrix;

/**
 * GL 4x4 纹理矩阵(列主序)与 android.graphics.Matrix(3x3)的互相转换，只保留 xy 平面的变换。
 */
public class RendererCommon {

    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
        Matrix matrix = new Matrix();
        // m[12] and m[13] are the GL translation terms and land in the Matrix's third column.
        matrix.setValues(new float[]{
                m[0], m[4], m[12],
                m[1], m[5], m[13],
                m[3], m[7], m[15]});
        return matrix;
    }

    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8]};
    }
}

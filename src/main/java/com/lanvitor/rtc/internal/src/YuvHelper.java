/*
 * Converts RGBA to I420 in two passes. The first computes one luma byte per pixel, and the second
 * averages each 2x2 block into one U and one V sample. A negative source stride starts the walk at
 * the last stored row, so the output comes out top-down.
 */
package com.lanvitor.rtc.internal.src;

import java.nio.ByteBuffer;

/**
 * RGBA 与 I420 的转换(BT.601 有限范围，整数运算)。
 */
public class YuvHelper {

    /**
     * @param dst       紧密排列的 I420：Y 为 width*height，随后 U、V 各 (width/2)*(height/2)
     * @param src       RGBA 数据
     * @param srcStride src 每行的字节数；为负时行自下而上存放(glReadPixels 的结果)
     */
    public static void RGBAToI420(ByteBuffer dst, ByteBuffer src, int srcStride, int width, int height) {
        // With stride -4w and height h, base is (h-1)*4w, so output row 0 is read from the last
        // stored row.
        int base = srcStride < 0 ? (height - 1) * -srcStride : 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = base + y * srcStride + x * 4;
                int r = src.get(p) & 0xFF, g = src.get(p + 1) & 0xFF, b = src.get(p + 2) & 0xFF;
                // Adding 128 before the shift rounds the result. Black gives 16, and white gives
                // 220*255 + 128 = 56228, which shifts to 219, plus 16 makes 235.
                dst.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            }
        }
        int cw = width / 2, ch = height / 2;
        int uOffset = width * height, vOffset = uOffset + cw * ch;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                // q is the next row down in output order, because adding srcStride moves one row
                // in whichever direction the stride runs.
                int p = base + 2 * y * srcStride + x * 8, q = p + srcStride;
                int r = average(src, p, q), g = average(src, p + 1, q + 1), b = average(src, p + 2, q + 2);
                dst.put(uOffset + y * cw + x, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dst.put(vOffset + y * cw + x, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }

    /** 2x2 块中一个分量的均值：p、q 为上下两行左像素的该分量位置 */
    private static int average(ByteBuffer src, int p, int q) {
        // Adding 2 before dividing by 4 rounds the mean to the nearest value.
        return ((src.get(p) & 0xFF) + (src.get(p + 4) & 0xFF) + (src.get(q) & 0xFF) + (src.get(q + 4) & 0xFF) + 2) >> 2;
    }
}

/*
 * Describes one mixed output picture: a fixed output size plus a list of per-user rectangles
 * inside it. addUser appends in call order and returns this, so configurations are built by
 * chaining calls. Both classes expose public fields and print them all through toString.
 */
package com.lanvitor.rtc.entity;

import java.util.ArrayList;

/**
 * 混流配置：输出画面的大小，以及每个用户在输出画面中的位置
 */
public class LVMixStreamConfig {
    public int outputWidth;
    public int outputHeight;
    /**
     * Keeps insertion order; nothing here rejects duplicate user ids or checks that a rectangle
     * fits inside the output size.
     */
    public ArrayList<MixStreamUser> users = new ArrayList<>();

    public LVMixStreamConfig(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    /**
     * For example, new LVMixStreamConfig(1280, 720).addUser("a", 0, 0, 640, 720).addUser("b", 640,
     * 0, 640, 720) places two users side by side, each filling half the width.
     */
    public LVMixStreamConfig addUser(String userId, int left, int top, int width, int height) {
        users.add(new MixStreamUser(userId, left, top, width, height));
        return this;
    }

    /**
     * 参与混流的用户及其在输出画面中的区域
     */
    public static class MixStreamUser {
        public String userId;
        /**
         * left and top give the rectangle's origin within the output picture; width and height
         * give its extent from there.
         */
        public int left;
        public int top;
        public int width;
        public int height;

        public MixStreamUser(String userId, int left, int top, int width, int height) {
            this.userId = userId;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "MixStreamUser{" +
                    "userId='" + userId + '\'' +
                    ", left=" + left +
                    ", top=" + top +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "LVMixStreamConfig{" +
                "outputWidth=" + outputWidth +
                ", outputHeight=" + outputHeight +
                ", users=" + users +
                '}';
    }
}

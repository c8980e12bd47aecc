/*
 * Converts the default display's rotation into degrees, using a WindowManager that init must store
 * first.
 */
package com.lanvitor.rtc.internal.utils;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 屏幕方向.
 */
public class LVDirectionUtils {

    /**
     * Static and unsynchronized: the last call to init wins.
     */
    private static WindowManager sWindowManager;

    public static void init(Context context) {
        sWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * @return 默认显示屏的旋转角度 0/90/180/270, init 之前为 0
     */
    public static int getRotation() {
        if (sWindowManager == null) {
            return 0;
        }
        // ROTATION_0 and any unlisted value fall through to the default case and give 0.
        switch (sWindowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}

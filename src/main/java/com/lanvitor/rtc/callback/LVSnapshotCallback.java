/*
 * Receives a camera snapshot result as an error code together with the Bitmap.
 */
package com.lanvitor.rtc.callback;

import android.graphics.Bitmap;

/**
 * 摄像头截图回调
 */
public interface LVSnapshotCallback {
    void onCameraSnapshotComplete(int errorCode, Bitmap bitmap);
}

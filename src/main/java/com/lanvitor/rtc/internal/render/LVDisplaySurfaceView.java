/*
 * Plain SurfaceView subclass that adds only a Context constructor, giving SDK-created display
 * views their own type.
 */
package com.lanvitor.rtc.internal.render;

import android.content.Context;
import android.view.SurfaceView;

/**
 * SDK 为显示视图创建并加入其容器的 SurfaceView。
 */
public class LVDisplaySurfaceView extends SurfaceView {

    public LVDisplaySurfaceView(Context context) {
        super(context);
    }
}

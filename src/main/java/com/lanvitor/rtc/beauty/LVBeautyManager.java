/*
 * Wraps a BeautyFilterManager, clamping the smoothing level into 0..100 on the way in; reads
 * return whatever the filter manager holds.
 */
package com.lanvitor.rtc.beauty;

import com.lanvitor.rtc.internal.filter.BeautyFilterManager;

/**
 * 美颜设置，作用于本地采集的画面。通过 LVRTCEngine.getLVBeautyManager() 获取。
 */
public class LVBeautyManager {
    private final BeautyFilterManager mFilterManager;

    public LVBeautyManager(BeautyFilterManager filterManager) {
        mFilterManager = filterManager;
    }

    /**
     * @param level 美颜(磨皮)强度 0..100，0 为关闭；超出范围取边界值
     */
    public void setBeautyLevel(int level) {
        // For example, 150 is stored as 100 and -5 as 0.
        mFilterManager.setBeautyLevel(Math.max(0, Math.min(100, level)));
    }

    public int getBeautyLevel() {
        return mFilterManager.getBeautyLevel();
    }
}

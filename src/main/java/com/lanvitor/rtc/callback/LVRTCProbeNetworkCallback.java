/*
 * Listener interface that receives network probe results as LVNetworkProbeContent objects.
 */
package com.lanvitor.rtc.callback;

import com.lanvitor.rtc.entity.LVNetworkProbeContent;

/**
 * 网络探测回调
 */
public interface LVRTCProbeNetworkCallback {
    void onNetworkProbeContent(LVNetworkProbeContent content);
}

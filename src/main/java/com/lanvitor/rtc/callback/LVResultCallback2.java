/*
 * Two-argument counterpart of LVResultCallback1 for results that come as a pair.
 */
package com.lanvitor.rtc.callback;

/**
 * 双参数结果回调
 */
public interface LVResultCallback2<A, B> {
    void onResult(A first, B second);
}

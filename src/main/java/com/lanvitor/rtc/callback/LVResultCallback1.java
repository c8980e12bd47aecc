/*
 * Generic callback that delivers one asynchronous result value.
 */
package com.lanvitor.rtc.callback;

/**
 * 单参数结果回调
 */
public interface LVResultCallback1<T> {
    void onResult(T result);
}

/*
 * Describes one request for LVHttpManager: a fixed URL, a method that defaults to GET (the only
 * enum value), and a listener whose callbacks get the result on the manager's thread.
 */
package com.lanvitor.rtc.internal.network;

import java.util.HashMap;

/**
 * 一次 HTTP 请求: 地址, 方法和结果回调.
 */
public class LVHttpMsg {

    public enum Method {
        GET
    }

    private final String mUrl;
    private Method mMethod = Method.GET;
    /**
     * Must be set before sending, because LVHttpManager calls it directly.
     */
    private AbstractHttpMsgListener mListener;

    public LVHttpMsg(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public Method getMethod() {
        return mMethod;
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public AbstractHttpMsgListener getListener() {
        return mListener;
    }

    public void setListener(AbstractHttpMsgListener listener) {
        mListener = listener;
    }

    /**
     * Subclasses handle the three outcomes. When a request goes through LVHttpManager, onResponse
     * receives retranslateTimes as 0.
     */
    public abstract static class AbstractHttpMsgListener {
        /** 2xx 响应 */
        public abstract void onResponse(int code, HashMap<String, String> header, int retranslateTimes, String json);

        /** 非 2xx 响应或 IO 错误 */
        public abstract void onError(LVHttpException e);

        /** 连接或读取超时 */
        public abstract void onSocketTimeOut(Exception e);
    }
}

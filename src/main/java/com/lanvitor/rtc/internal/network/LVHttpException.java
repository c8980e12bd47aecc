/*
 * Checked exception that carries an HTTP status code, or -1 when no response was received, plus a
 * message; toString shows both.
 */
package com.lanvitor.rtc.internal.network;

/**
 * HTTP 请求失败: 响应码 (IO 错误时为 -1) 和说明.
 */
public class LVHttpException extends Exception {

    private final int mCode;

    public LVHttpException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "LVHttpException{code=" + mCode + ", message=" + getMessage() + "}";
    }
}

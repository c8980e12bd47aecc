/*
 * Process-wide singleton that sends requests one after another on a single background thread. send
 * queues the message; execute opens the connection, reports the outcome through one of the
 * listener's callbacks and returns. With one thread, requests finish in the order they were sent,
 * and a slow request holds up the ones behind it.
 */
package com.lanvitor.rtc.internal.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** 在一个后台线程上依次发送 LVHttpMsg. */
public class LVHttpManager {

    private static final LVHttpManager sInstance = new LVHttpManager();

    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private LVHttpManager() {
    }

    public static LVHttpManager getInstance() {
        return sInstance;
    }

    public void send(LVHttpMsg msg) {
        mExecutor.execute(() -> execute(msg));
    }

    private void execute(LVHttpMsg msg) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
            conn.setRequestMethod(msg.getMethod().name());
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // getResponseCode performs the request. A connect or read that takes longer than 15 s
            // raises SocketTimeoutException, which is handled below.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                msg.getListener().onError(new LVHttpException(code, conn.getResponseMessage()));
                conn.disconnect();
                return;
            }
            HashMap<String, String> header = new HashMap<>();
            // Repeated header values are joined with commas, e.g. two Set-Cookie lines become one
            // entry.
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) { // 跳过状态行
                    header.put(e.getKey(), String.join(",", e.getValue()));
                }
            }
            // retranslateTimes is 0 here; the body is read in full as UTF-8 on this thread before
            // the callback runs.
            msg.getListener().onResponse(code, header, 0, LVHttpUtils.readAll(conn.getInputStream()));
        } catch (SocketTimeoutException e) {
            // This catch must come before the IOException one because SocketTimeoutException is a
            // subclass; in the other order, timeouts would go to onError.
            msg.getListener().onSocketTimeOut(e);
        } catch (IOException e) {
            // Other I/O failures, including a failed body read, are reported with code -1.
            msg.getListener().onError(new LVHttpException(-1, e.getMessage()));
        }
    }
}

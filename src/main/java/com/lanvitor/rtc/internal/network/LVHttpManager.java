package com.lanvitor.rtc.internal.network;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在单独的线程上依次发送 LVHttpMsg, 结果交给其回调.
 */
public class LVHttpManager {

    private static final String TAG = "LVHttpManager";
    private static final int TIMEOUT_MS = 15000;
    private static final LVHttpManager sInstance = new LVHttpManager();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LVHttpManager");
        t.setDaemon(true);
        return t;
    });

    private LVHttpManager() {
    }

    public static LVHttpManager getInstance() {
        return sInstance;
    }

    public void send(LVHttpMsg msg) {
        mExecutor.execute(() -> execute(msg));
    }

    private void execute(LVHttpMsg msg) {
        LVHttpMsg.AbstractHttpMsgListener listener = msg.getListener();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(msg.getUrl()).openConnection();
            connection.setRequestMethod(msg.getMethod().name());
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            Logging.d(TAG, msg.getMethod() + " " + msg.getUrl() + " -> " + code);
            if (code < 200 || code >= 300) {
                listener.onError(new LVHttpException(code, connection.getResponseMessage()));
                return;
            }
            HashMap<String, String> header = new HashMap<>();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    header.put(e.getKey(), String.join(",", e.getValue()));
                }
            }
            String body = LVHttpUtils.readAll(connection.getInputStream());
            listener.onResponse(code, header, 0, body);
        } catch (SocketTimeoutException e) {
            Logging.e(TAG, "timeout: " + msg.getUrl(), e);
            listener.onSocketTimeOut(e);
        } catch (IOException e) {
            Logging.e(TAG, "request failed: " + msg.getUrl(), e);
            listener.onError(new LVHttpException(-1, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

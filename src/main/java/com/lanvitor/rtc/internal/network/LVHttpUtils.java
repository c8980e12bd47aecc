package com.lanvitor.rtc.internal.network;

import android.text.TextUtils;
import android.util.Pair;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LVHttpUtils {

    private static final String TAG = "LVHttpUtils";

    /**
     * 同步 PUT 上传文件.
     *
     * @return first: 响应码 (异常时 -1), second: 响应内容或错误说明
     */
    public static Pair<Integer, String> doPutSync(String url, File file, String contentType,
                                                  Map<String, String> header, int timeoutMs) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // HttpURLConnection 不允许设置 Content-Length, 由定长模式发送
            connection.setFixedLengthStreamingMode(file.length());
            if (!TextUtils.isEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (header != null) {
                for (Map.Entry<String, String> e : header.entrySet()) {
                    if (!"content-length".equalsIgnoreCase(e.getKey())) {
                        connection.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
            }
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[64 * 1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            int code = connection.getResponseCode();
            InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String result = body != null ? readAll(body) : connection.getResponseMessage();
            Logging.d(TAG, "doPutSync " + url + " -> " + code);
            return new Pair<>(code, result);
        } catch (Exception e) {
            Logging.e(TAG, "doPutSync failed: " + url, e);
            return new Pair<>(-1, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

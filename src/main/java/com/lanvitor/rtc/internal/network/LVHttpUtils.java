/*
 * Blocking HTTP helpers: doPutSync uploads a file and returns the status code with the body, and
 * readAll drains a stream into a UTF-8 string for LVHttpManager. Both go through copyAndClose,
 * which copies in 8 KB chunks and then closes both streams, so a stream cannot be used again after
 * being passed in.
 */
package com.lanvitor.rtc.internal.network;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class LVHttpUtils {

    /** 同步 PUT 上传文件, 返回 {响应码或 -1, 内容或说明} */
    public static Pair<Integer, String> doPutSync(String url, File file, String contentType,
            Map<String, String> header, int timeoutMs) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setFixedLengthStreamingMode(file.length()); // 由它给出 Content-Length
            // contentType must not be null; an empty string leaves the header out.
            if (!contentType.isEmpty()) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            // Extra headers are applied after Content-Type, so a Content-Type key in header
            // replaces it.
            for (Map.Entry<String, String> e : header.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            try (InputStream in = new FileInputStream(file)) {
                // copyAndClose also closes the connection's output stream, which completes the
                // body before the response is read. The outer try then closes the file stream a
                // second time, which has no further effect.
                copyAndClose(in, conn.getOutputStream());
            }
            int code = conn.getResponseCode();
            // Codes below 400 return the body. Codes of 400 and above return only the status
            // message, because getInputStream throws for error codes.
            String body = code < 400 ? readAll(conn.getInputStream()) : conn.getResponseMessage();
            conn.disconnect();
            return new Pair<>(code, body);
        } catch (Exception e) {
            // Any failure, such as a missing file or a null header map, returns -1 with the
            // exception message, which may itself be null.
            return new Pair<>(-1, e.getMessage());
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyAndClose(in, out);
        return out.toString("UTF-8");
    }

    private static void copyAndClose(InputStream in, OutputStream out) throws IOException {
        // Declaring the streams again in try-with-resources closes both even when a read or write
        // throws.
        try (InputStream i = in; OutputStream o = out) {
            byte[] buf = new byte[8192];
            for (int len; (len = i.read(buf)) != -1; ) {
                o.write(buf, 0, len);
            }
        }
    }
}

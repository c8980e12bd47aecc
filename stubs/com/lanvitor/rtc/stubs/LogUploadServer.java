// Stand-in for the log-upload servers (presign at http://log-presign.example:80/v1/presign, then the PUT): HTTP on 80.
package com.lanvitor.rtc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /v1/presign: for each {size, ...} of the JSON array, an upload URL on this server and the headers
 * the uploader sends back. PUT /upload/&lt;name&gt;: stores the body when the name was presigned and its
 * length is the presigned size.
 */
public class LogUploadServer {

    public static final int PORT = 80;
    private static final String HOST = "log-presign.example";

    private final Map<String, Long> mPresigned = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public synchronized void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/v1/presign", this::presign);
        server.createContext("/upload/", this::upload);
        server.start();
        mServer = server;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** Uploaded bodies by name (the last path segment of the upload URL). */
    public Map<String, byte[]> getUploads() {
        return Collections.unmodifiableMap(mUploads);
    }

    private void presign(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            respond(ex, 405, "{\"code\":405}");
            return;
        }
        byte[] request = ex.getRequestBody().readAllBytes();
        String answer;
        try {
            JSONArray data = new JSONArray();
            JSONArray items = new JSONArray(new String(request, StandardCharsets.UTF_8));
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String date = fmt.format(new Date());
            for (int i = 0; i < items.length(); i++) {
                long size = items.getJSONObject(i).getLong("size");
                String name = UUID.randomUUID() + ".zip";
                mPresigned.put(name, size);
                JSONObject header = new JSONObject()
                        .put("Content-Length", String.valueOf(size))
                        .put("x-amz-acl", "private")
                        .put("X-Amz-Algorithm", "SHA-256")
                        .put("X-Amz-Credential", ex.getRemoteAddress().getAddress().getHostAddress()
                                + "/" + date.substring(0, 8) + "/upload")
                        .put("X-Amz-Date", date)
                        .put("X-Amz-Expires", "600")
                        .put("X-Amz-Signature", sha256(request, name))
                        .put("X-Amz-SignedHeaders", "host");
                data.put(new JSONObject().put("url", "http://" + HOST + ":" + PORT + "/upload/" + name)
                        .put("header", header));
            }
            answer = new JSONObject().put("code", 200).put("data", data).toString();
        } catch (Exception e) {
            answer = "{\"code\":400,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        respond(ex, 200, answer);
    }

    private void upload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/upload/".length());
        Long size = mPresigned.get(name);
        if (!"PUT".equals(ex.getRequestMethod()) || size == null) {
            respond(ex, 404, "not presigned");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length != size) {
            respond(ex, 400, "length " + body.length + " != presigned " + size);
            return;
        }
        mPresigned.remove(name);
        mUploads.put(name, body);
        respond(ex, 200, "");
    }

    private static String sha256(byte[] request, String name) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(request);
        byte[] hash = md.digest(name.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void respond(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the log-upload servers (presign at https://log-presign.example/v1/presign, then the PUT): HTTPS on 443.
package com.lanvitor.rtc.stubs;

import static com.lanvitor.rtc.stubs.IpLookupServer.https;
import static com.lanvitor.rtc.stubs.IpLookupServer.respond;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /v1/presign: for each {size, ...} of the JSON array, an upload URL on this server and the headers
 * the uploader sends back. PUT /upload/NAME stores the body when NAME was presigned for its length.
 */
public class LogUploadServer {
    private final Map<String, Long> mPresigned = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();
    private HttpsServer mServer;

    /** Listens where the host name points (the hosts file: this machine, beside the IP-lookup stand-in). */
    public synchronized void start() throws Exception {
        mServer = https(InetAddress.getByName("log-presign.example"));
        mServer.createContext("/v1/presign", this::presign);
        mServer.createContext("/upload/", this::upload);
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) mServer.stop(0);
        mServer = null;
    }

    /** Uploaded bodies by name (the last path segment of the upload URL). */
    public Map<String, byte[]> getUploads() {
        return Collections.unmodifiableMap(mUploads);
    }

    private void presign(HttpExchange ex) throws IOException {
        byte[] request = ex.getRequestBody().readAllBytes();
        String date = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
        String answer;
        try {
            JSONArray items = new JSONArray(new String(request, UTF_8)), data = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                long size = items.getJSONObject(i).getLong("size");
                String name = UUID.randomUUID() + ".zip";
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(request);
                mPresigned.put(name, size);
                data.put(new JSONObject().put("url", "https://log-presign.example/upload/" + name).put("header", new JSONObject()
                        .put("Content-Length", String.valueOf(size))
                        .put("x-amz-acl", "private")
                        .put("X-Amz-Algorithm", "SHA-256")
                        .put("X-Amz-Credential", ex.getRemoteAddress().getAddress().getHostAddress() + "/" + date.substring(0, 8) + "/upload")
                        .put("X-Amz-Date", date)
                        .put("X-Amz-Expires", "600")
                        .put("X-Amz-Signature", HexFormat.of().formatHex(sha.digest(name.getBytes(UTF_8))))
                        .put("X-Amz-SignedHeaders", "host")));
            }
            answer = new JSONObject().put("code", 200).put("data", data).toString();
        } catch (Exception e) {
            answer = "{\"code\":400,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        respond(ex, 200, answer);
    }

    private void upload(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/upload/".length());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"PUT".equals(ex.getRequestMethod()) || !mPresigned.remove(name, (long) body.length)) {
            respond(ex, 400, "{\"error\":\"not presigned for this size\"}");
            return;
        }
        mUploads.put(name, body);
        respond(ex, 200, "");
    }
}

/*
 * Uploads a file to S3 storage in two steps. First it sends a JSON POST to a presign service,
 * which answers with a target URL and signed headers. Then it does a synchronous PUT of the file
 * through LVHttpUtils.doPutSync with those headers. Transport failures and bad responses map to
 * fixed negative codes, while a missing field in a parsed response throws JSONException to the
 * caller.
 */
package com.lanvitor.rtc.internal.network;

import android.util.Pair;

import com.lanvitor.rtc.internal.src.Logging;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LVFileUploader {

    private static final String TAG = "LogUploader";
    private static final String ENCODING = "UTF-8";

    /**
     * 上传日志 AWS S3.
     * <p>
     * 请求S3参数
     *
     * @param targetUrl,url,暂时不用传
     * @param host,ip,暂时不用传
     * @param file,要上传的文件
     * @param params,请求参数
     * @return Pair<Integer, String>
     * first：0表示成功，非0表示错误码
     * second：上传的日志文件地址
     * @throws JSONException
     */
    public static Pair<Integer, String> upload(String targetUrl,
                                               String host,
                                               File file,
                                               Map<String, String> params) throws JSONException {
        // Codes returned: -4 for a non-200 presign status, -5 for any exception during the
        // request, -6 for an empty body, -7 for an unparsable body, the body's own code when it is
        // not 200, -8 for an empty url, and -9 for a failed PUT.
        HttpURLConnection connection = null;
        String presignUrl = "https://log-presign.example/v1/presign";
        InputStream in = null;
        String result;
        Integer code;
        try {
            URL url = new URL(presignUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // 设置不用缓存
            connection.setUseCaches(false);

            int file_size = (int) file.length();

            // The request body is a JSON array holding one object: the file length under size plus
            // every params entry. So {uid=u1} with a 2048-byte file gives
            // [{"size":2048,"uid":"u1"}], and a params key named size replaces the length.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("size", file_size);
            if (params != null && params.size() > 0) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    jsonObject.put(e.getKey(), e.getValue());
                    Logging.d(TAG, "e.getKey(): " + e.getKey() + "e.getValue(): " + e.getValue());
                }
            }
            JSONArray arrayObject = new JSONArray();
            arrayObject.put(jsonObject);
            String body = arrayObject.toString();

            // The body must be written and the writer closed before getResponseCode reads the
            // reply.
            PrintWriter printWriter = new PrintWriter(connection.getOutputStream());
            printWriter.print(body);
            printWriter.flush();
            printWriter.close();
            code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logging.d(TAG, "Request S3 storage failed, code: " + code);
                return new Pair<>(-4, null);
            }
            in = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Copies the response in 1 KB chunks until read returns -1, then decodes the whole
            // byte array as UTF-8.
            while ((len = in.read(buf)) >= 0) {
                baos.write(buf, 0, len);
            }
            baos.flush();
            byte[] data = baos.toByteArray();
            result = new String(data, ENCODING);
        } catch (Exception e) {
            Logging.e(TAG, "Request S3 storage, occur an exception: " + e.getMessage());
            return new Pair<>(-5, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every catch path above returns, so result is set whenever this line is reached.
        if (result.isEmpty()) {
            Logging.d(TAG, "Invalid http response");
            return new Pair<>(-6, null);
        }
        Logging.d(TAG, "Request S3 storage finish, result: " + result + ",code:" + code);
        JSONObject resultObj;
        try {
            resultObj = new JSONObject(result);
        } catch (JSONException e) {
            Logging.e(TAG, "new JSONObject error: ", e);
            return new Pair<>(-7, null);
        }
        // From here on, getInt, getJSONArray and getString throw JSONException on a missing key,
        // which leaves the method instead of producing an error code.
        code = resultObj.getInt("code");
        if (code != 200) {
            Logging.d(TAG, "Post return, code: " + code);
            return new Pair<>(code, null);
        }

        Map<String, String> header = new HashMap<>();

        String upload_url = "";
        // 请求头
        JSONArray array = resultObj.getJSONArray("data");
        int nlength = array.length();
        if (nlength > 0) {
            // Only the first element of data is read, and its header object must hold all eight
            // listed keys.
            JSONObject json_obj = array.getJSONObject(0);
            upload_url = json_obj.getString("url");
            if (upload_url.length() == 0) {
                Logging.e(TAG, "Invalid upload_url!");
                return new Pair<>(-8, null);
            }
            JSONObject header_obj = json_obj.getJSONObject("header");
            String content_length = header_obj.getString("Content-Length");
            String x_amz_acl = header_obj.getString("x-amz-acl");
            String X_Amz_Algorithm = header_obj.getString("X-Amz-Algorithm");
            String X_Amz_Credential = header_obj.getString("X-Amz-Credential");
            String X_Amz_Date = header_obj.getString("X-Amz-Date");
            String X_Amz_Expires = header_obj.getString("X-Amz-Expires");
            String X_Amz_Signature = header_obj.getString("X-Amz-Signature");
            String X_Amz_SignedHeaders = header_obj.getString("X-Amz-SignedHeaders");

            // content-length and x-amz-acl are always copied, even when empty; the X-Amz-* values
            // are copied only when non-empty.
            header.put("content-length", content_length);
            header.put("x-amz-acl", x_amz_acl);

            if (X_Amz_Algorithm.length() > 0) {
                header.put("X-Amz-Algorithm", X_Amz_Algorithm);
            }
            if (X_Amz_Credential.length() > 0) {
                header.put("X-Amz-Credential", X_Amz_Credential);
            }
            if (X_Amz_Date.length() > 0) {
                header.put("X-Amz-Date", X_Amz_Date);
            }
            if (X_Amz_Expires.length() > 0) {
                header.put("X-Amz-Expires", X_Amz_Expires);
            }
            if (X_Amz_Signature.length() > 0) {
                header.put("X-Amz-Signature", X_Amz_Signature);
            }
            if (X_Amz_SignedHeaders.length() > 0) {
                header.put("X-Amz-SignedHeaders", X_Amz_SignedHeaders);
            }
        }

        //上传文件
        Pair<Integer, String> uppair = LVHttpUtils.doPutSync(upload_url, file, "", header, 30000);
        // Any status other than 200 from the PUT returns -9 together with the URL, so the caller
        // still learns where the file was meant to go.
        code = uppair.first;
        if (code != HttpURLConnection.HTTP_OK) {
            Logging.d(TAG, "Upload S3 storage failed, upload_url: " + upload_url + "error code: " + code);
            return new Pair<>(-9, upload_url);
        }
        Logging.d(TAG, "Upload S3 storage success, upload_url: " + upload_url);
        return new Pair<>(0, upload_url);
    }

    private static void close(Closeable obj) {
        if (obj == null) {
            return;
        }
        try {
            obj.close();
        } catch (IOException e) {
        }
    }
}

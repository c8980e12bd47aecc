/*
 * Checks two background network jobs of the engine against local HTTPS servers. The IP lookup that
 * initSDK starts must reach the native bridge, whether the bridge exists before the answer or only
 * after it. uploadLog must zip the linkv_ log files, presign and PUT them, and report failures as
 * codes. Each test starts its server first and stops it in finally, so port 443 is freed even
 * after a failed assertion.
 */
package com.lanvitor.rtc;

import static com.lanvitor.rtc.entity.LVSDKBridge.setContext;
import static com.lanvitor.rtc.entity.LVSDKBridge.uploadLog;
import static com.lanvitor.rtc.stubs.ShadowLVJNIBridge.kept;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.util.Pair;

import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.stubs.IpLookupServer;
import com.lanvitor.rtc.stubs.LogUploadServer;
import com.lanvitor.rtc.stubs.ShadowLVJNIBridge;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NetworkJobsTest extends EngineTestBase {

    private static void assertIpInfo() {
        String ip = (String) kept("ipInfo");
        assertTrue(ip, ip != null && ip.contains("\"ip\":\"127.0.0.1\"") && ip.contains("\"loopback\":true"));
    }

    /** initSDK's IP lookup reaches the engine, with the bridge there or made later. */
    @Test
    public void initSdkHandsIpInfoToEngine() throws Exception {
        IpLookupServer server = new IpLookupServer();
        server.start();
        try {
            authAndStepBehindLicence();
            engine.initSDK();
            await(() -> kept("ipInfo") != null);
            assertIpInfo();

            // Second pass: a fresh engine after unInitSDK. The shadow's kept values are reset, so
            // an ipInfo left from the first pass cannot satisfy the checks.
            engine.unInitSDK();
            ShadowLVJNIBridge.reset();
            engine = LVRTCEngine.getInstance(context);
            engine.initSDK();
            // The engine's own field is set while the bridge holds nothing, so the engine keeps
            // the answer until authorization. No wait follows the auth below, so the answer must
            // be handed on by the time that helper returns.
            await(() -> getField(engine, "mIpInfo") != null);
            assertNull(kept("ipInfo"));
            authAndStepBehindLicence();
            assertIpInfo();
        } finally {
            server.stop();
        }
    }

    /** uploadLog zips the linkv_ logs, presigns and PUTs them; -2 without logs, -10 without a context. */
    @Test
    public void uploadLogSendsZippedLogs() throws Exception {
        LogUploadServer server = new LogUploadServer();
        server.start();
        try {
            Map<String, String> params = Map.of("uid", "u1");
            // No linkv_ log exists before authorization, so the first call gives -2.
            assertEquals(-2, (int) uploadLog(params).first);

            authAndStepBehindLicence();
            Pair<Integer, String> r = uploadLog(params);
            assertEquals(0, (int) r.first);
            // All logs go into one archive, so exactly one PUT arrives, named by the presign
            // answer.
            assertEquals(1, server.getUploads().size());
            String name = server.getUploads().keySet().iterator().next();
            assertTrue(r.second, r.second.endsWith("/upload/" + name));

            Map<String, byte[]> zipped = new TreeMap<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(server.getUploads().get(name)))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) zipped.put(e.getName(), in.readAllBytes());
            }
            File[] logs = LVFileUtils.getLogFileDir(context).listFiles((d, n) -> n.startsWith("linkv_"));
            assertTrue(logs.length > 0);
            assertEquals(logs.length, zipped.size());
            for (File f : logs) {
                byte[] z = zipped.get(f.getName());
                assertTrue(f.getName(), z != null && z.length > 0);
                // The file is read after zipping and may have grown since, so each entry only has
                // to equal the start of the file as it is now.
                assertArrayEquals(z, Arrays.copyOf(Files.readAllBytes(f.toPath()), z.length));
            }
            // a linkv_ entry that cannot be read as a file: an error code, not a null result
            assertTrue(new File(LVFileUtils.getLogFileDir(context), "linkv_old").mkdir());
            assertEquals(-11, (int) uploadLog(params).first);

            setContext(null);
            Pair<Integer, String> none = uploadLog(params);
            assertEquals(-10, (int) none.first);
            assertNull(none.second);
        } finally {
            server.stop();
        }
    }
}

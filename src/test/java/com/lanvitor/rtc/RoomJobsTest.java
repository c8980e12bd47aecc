/*
 * Drives the engine through room work against peers that join the same rooms: auth, login and
 * logout, connectivity changes, publishing, playing, mixing, AV settings, cross-room links,
 * messages and unInitSDK. Engine callbacks append strings such as "addRemoter:p1" to the shared
 * events list, and the tests wait on or count them. Each Peer from peer(room, uid) has its own
 * bridge, event list and received frames, so one side's action can be checked on the other side.
 * Values the engine passes to the native layer are read back through ShadowLVJNIBridge.kept.
 */
package com.lanvitor.rtc;

import static com.lanvitor.rtc.stubs.ShadowLVJNIBridge.kept;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvitor.rtc.callback.LVResultCallback2;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.network.LVNetHelper;
import com.lanvitor.rtc.internal.src.JavaI420Buffer;
import com.lanvitor.rtc.internal.src.VideoFrame;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoomJobsTest extends EngineTestBase {
    /**
     * 24 bytes is the I420 size of a 4x4 frame: 16 luma bytes plus 4 for each chroma plane
     * (4*4*3/2). The marked first byte lets a received frame be compared by content.
     */
    private final ByteBuffer frame = ByteBuffer.allocateDirect(24).put(0, (byte) 7);

    private long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    /**
     * A null info means no active network. The broadcast is what makes the engine's registered
     * connectivity receiver react.
     */
    private void net(NetworkInfo info) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Version. */
    @Test
    public void version() throws Exception {
        JSONObject b = new JSONObject(LVRTCEngine.buildVersion());
        assertEquals(b.getInt("version"), LVRTCEngine.versionNumber());
        assertEquals(b.getString("name"), LVRTCEngine.versionName());
    }

    /** Settings. */
    @Test
    public void settings() {
        LVRTCEngine.setUseTestEnv(true);
        // The test-environment flag goes to both the bridge and LVNetHelper's static flag.
        assertEquals(true, kept("testEnv"));
        assertEquals(true, ReflectionHelpers.getStaticField(LVNetHelper.class, "IS_TEST_ENV"));
        LVRTCEngine.setUseTestEnv(false);
        assertEquals(false, ReflectionHelpers.getStaticField(LVNetHelper.class, "IS_TEST_ENV"));
        LVRTCEngine.setUseInternationalEnv(true);
        LVRTCEngine.setDebugServerIp("127.0.0.1:8080");
        // Later setters leave testEnv as last set and add their own values.
        assertEquals(asList(false, true, "127.0.0.1:8080"), asList(kept("testEnv"), kept("internationalEnv"), kept("debugServerIp")));
        LVRTCEngine.setLogLevel(3);
        LVRTCEngine.setLogLevel(9);
        authAndStepBehindLicence();
        LVRTCEngine.setLogLevel(1);
        // The bridge ends with 3: neither the 9 set before authorization nor the 1 set after it
        // replaces the value.
        assertEquals(3, kept("logLevel"));
    }

    /** Auth. */
    @Test
    public void auth() throws Exception {
        engine.setISOCountryCode("CN");
        engine.setLiveRoomCallback(callback);
        // Records the result and whether the callback ran on the main looper, so "auth:1:true"
        // means result 1 on the main thread.
        engine.auth("id", "sign", "u1", r -> events.add("auth:" + r + ":" + (Looper.myLooper() == Looper.getMainLooper())));
        awaitEvent("auth:");
        assertEquals("auth:1:true", events.get(0));
        // After this result the engine drops the room callback and the user id, asynchronously,
        // hence the wait.
        await(() -> getField(engine, "mLiveRoomCallback") == null);
        assertNull(getField(engine, "mUserId"));
        JSONObject extra = new JSONObject((String) kept("authExtra"));
        assertEquals(asList("CN", "u1"), asList(extra.get("iso_cc"), extra.get("user_id")));
        // An empty app id or an empty sign both give 1000, so two such results are awaited.
        engine.auth("", "sign", "u1", r -> events.add("auth:" + r));
        engine.auth("id", "", "u1", r -> events.add("auth:" + r));
        await(() -> count("auth:1000") == 2);
    }

    /** Login/logout with members. */
    @Test
    public void loginLogout() {
        List<Object> codes = new CopyOnWriteArrayList<>();
        LVResultCallback2<Integer, ArrayList<LVUser>> cb = (c, u) -> codes.add(c);
        // Login before any auth gives 1001, and auth then gives 1, so codes starts with 1001, 1.
        engine.loginRoom("r", "u1", true, false, cb);
        engine.auth("id", "sign", "u1", codes::add);
        await(() -> codes.size() == 2);
        engine.loginRoom("r", "u1", true, false, cb);
        engine.loginRoom("", "u1", true, false, cb);
        engine.loginRoom("r", "", true, false, cb);
        await(() -> codes.size() == 5);
        // After a plain auth the same login still fails, with 1002, while an empty room or user id
        // gives 1000.
        assertEquals(asList(1001, 1, 1002, 1000, 1000), codes);
        // p1 is in the room before login, so it appears in the member list passed to the login
        // callback.
        Peer p = peer("r", "p1");
        login("r", "u1");
        assertTrue(hasEvent("login:0:[LVUser{userId='p1'}]"));
        awaitEvent("addRemoter:p1");
        Peer q = peer("r", "p2");
        awaitEvent("addRemoter:p2");
        // Stopping the second peer's bridge is what makes the engine report its departure.
        q.bridge.stop();
        awaitEvent("deleteRemoter:p2");
        engine.logoutRoom(c -> events.add("logout:" + c));
        await(() -> count("logout:0") == 2);
        // Logging out must also reach the remaining peer as the removal of u1.
        assertTrue(p.has("remove:u1"));
    }

    /** Disconnect/reconnect and kick-off. */
    @Test
    public void connectionEvents() {
        login("r", "u1");
        // Losing the active network reports 3001, and a connected Wi-Fi network then reports a
        // reconnection.
        net(null);
        awaitEvent("disconnected:3001");
        net(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        awaitEvent("reconnected");
        // A second client joining the same room with the same user id kicks this engine out of
        // room r.
        peer("r", "u1");
        awaitEvent("kickOff:1:r");
    }

    /** Publish. */
    @Test
    public void publish() {
        Peer p = peer("r", "p1");
        login("r", "u1");
        // The peer plays u1 before publishing starts, so the frames below are delivered to it.
        p.bridge.startPlayingStream("u1");
        engine.startPublishing();
        awaitEvent("publishState:0");
        engine.sendVideoFrame(frame, 4, 4, 0, 0, 1, "s1");
        engine.muteLocalVideo(true);
        engine.sendVideoFrame(frame, 4, 4, 0, 0, 2, "s2");
        engine.muteLocalVideo(false);
        engine.sendVideoFrame(frame, 4, 4, 0, 1, 3, "s3");
        engine.sendVideoFrame(frame, 4, 4, 0, 0, 4, "s4");
        // Of the four frames only s1 and s4 arrive. s2 is sent while muted, and s3, which differs
        // only by the 1 in its fifth argument, is dropped.
        assertEquals(asList("frame:u1:4x4:s1", "frame:u1:4x4:s4"), p.events.subList(p.events.size() - 2, p.events.size()));
        assertEquals(frame, p.frames.get(0));
        engine.stopPublishing();
        awaitEvent("publishState:1");
    }

    /** Play. */
    @Test
    public void play() {
        authAndStepBehindLicence();
        Peer p = peer("r", "p1");
        login("r", "u1");
        // An empty user id is refused at once with false, without a callback.
        assertFalse(engine.startPlayingStream(""));
        assertTrue(engine.startPlayingStream("p1"));
        awaitEvent("playState:0:p1");
        p.bridge.setAVConfig(new LVAVConfig());
        p.bridge.startPublishing();
        p.bridge.onCaptureFrame(frame, 4, 4, 1, 0, 0, "a");
        p.bridge.onCaptureFrame(frame, 4, 4, 2, 0, 0, "b");
        // The first frame fires the first-video event once, and both frames are drawn.
        assertEquals(asList(1L, 2L), asList(count("firstVideo:p1"), count("draw:p1:4x4:")));
        assertEquals(0, engine.muteRemoteVideoStream("p1", true));
        p.bridge.onCaptureFrame(frame, 4, 4, 3, 0, 0, "c");
        // A muted remote stream draws nothing, so the draw count stays at 2.
        assertEquals(2, count("draw:"));
        assertFalse(engine.stopPlayingStream(""));
        assertTrue(engine.stopPlayingStream("p1"));
        awaitEvent("playState:1:p1");
        engine.muteRemoteVideoStream("p1", false);
        engine.startPlayingStream("p1");
        p.bridge.onCaptureFrame(frame, 4, 4, 4, 0, 0, "d");
        // After stop, unmute and start, the next frame fires first-video again, so it fires once
        // per play session.
        assertEquals(2, count("firstVideo:p1"));

        // A frame through the deprecated display callback: the frame and the I420 buffer it is converted to are released.
        int[] released = {0};
        VideoFrame.I420Buffer i420 = JavaI420Buffer.wrap(4, 4, frame);
        // Counts release calls and answers toI420 with the proxy itself. Releasing the frame and
        // the converted buffer then both land here, and other calls go to the wrapped buffer.
        VideoFrame.I420Buffer counted = (VideoFrame.I420Buffer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{VideoFrame.I420Buffer.class}, (o, m, a) -> {
                    if (m.getName().equals("release")) released[0]++;
                    return m.getName().equals("toI420") ? o : m.invoke(i420, a);
                });
        // Invokes the bridge's native display callback directly, with a weak reference to the
        // peer's bridge, user u1 and SEI "e".
        ReflectionHelpers.callStaticMethod(LVJNIBridge.class, "onDisplayFrameMethodFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(p.bridge)), ClassParameter.from(VideoFrame.class, new VideoFrame(counted)),
                ClassParameter.from(String.class, "u1"), ClassParameter.from(String.class, "e"));
        assertTrue(p.has("frame:u1:4x4:e"));
        assertEquals(2, released[0]);
    }

    /** Mixing. */
    @Test
    public void mixing() {
        Peer p = peer("r", "p1");
        login("r", "u1");
        engine.startPublishing();
        LVMixStreamConfig c = new LVMixStreamConfig(640, 360).addUser("u1", 0, 0, 320, 360).addUser("p1", 320, 0, 320, 360);
        engine.mixStream(c);
        // Mixing fails while p1 is not publishing and succeeds once it is.
        awaitEvent("mix:false");
        p.bridge.startPublishing();
        engine.mixStream(c);
        awaitEvent("mix:true");
        engine.stopMixStream();
        assertNull(kept("mixConfig"));
    }

    /** AV config. */
    @Test
    public void avConfig() {
        authAndStepBehindLicence();
        LVAVConfig c = new LVAVConfig(LVAVConfig.PROFILE_720P);
        engine.setAVConfig(c);
        assertSame(c, engine.getAVConfig());
        assertEquals(c, kept("avConfig"));
        // The same config object is shared by the engine, the bridge and the capture-render proxy.
        assertSame(c, getField(getField(engine, "mCaptureRenderProxy"), "mAVConfig"));
        engine.setVideoEncoderMode(1);
        engine.setVideoDecoderMode(0);
        // The out-of-range modes 5 and -3 are ignored, so room entry still carries encoder 1 and
        // decoder 0.
        engine.setVideoEncoderMode(5);
        engine.setVideoDecoderMode(-3);
        login("r", "u1");
        Map<?, ?> m = (Map<?, ?>) kept("enterRoom:u1");
        assertEquals(asList(1, 0), asList(m.get("encoderFlag"), m.get("decoderFlag")));
    }

    /** Cross-room link. */
    @Test
    public void linkRoom() {
        peer("r2", "p2");
        peer("r2", "p3");
        login("r", "u1");
        assertFalse(engine.linkRoom(""));
        assertFalse(engine.unlinkRoom(""));
        // Linking to one user of r2 adds only that user; p3, also in r2, is never added.
        assertTrue(engine.linkRoom("r2", "p2"));
        awaitEvent("addRemoter:p2");
        assertTrue(engine.unlinkRoom("r2", "p2"));
        awaitEvent("deleteRemoter:p2");
        assertFalse(hasEvent("addRemoter:p3"));
    }

    /** Room messages and network probe. */
    @Test
    public void messagesAndProbe() {
        Peer p = peer("r", "p1");
        login("r", "u1");
        // A sent message returns 0 and reaches the peer, and the peer's message comes back tagged
        // with its user id.
        assertEquals(0, engine.sendRoomMessage("hi"));
        assertTrue(p.has("message:u1:hi"));
        p.bridge.sendRoomMessage("yo");
        awaitEvent("message:p1:yo");
        engine.setNetworkProbeCallback(c -> events.add("probe:" + c.rtt));
        awaitEvent("probe:");
        // The probe callback must report a measured rtt, not -1.
        assertFalse(hasEvent("probe:-1"));
    }

    /** unInitSDK. */
    @Test
    public void unInit() {
        Peer p = peer("r", "p1");
        login("r", "u1");
        // Read before unInitSDK, which clears the engine's context and the proxy's client.
        Object proxy = getField(engine, "mCaptureRenderProxy");
        assertTrue(engine.unInitSDK());
        assertNull(getField(engine, "mRtcContext"));
        assertNull(getField(proxy, "mLiveClient"));
        // unInitSDK unregisters every receiver the engine registered, including the connectivity
        // one.
        assertEquals(0, shadowOf(context).getRegisteredReceivers().size());
        assertTrue(p.has("remove:u1"));
        LVRTCEngine old = engine;
        engine = LVRTCEngine.getInstance(context);
        assertNotSame(old, engine);
        // A new instance does not inherit the old authorization, so login gives 1001 again.
        engine.loginRoom("r", "u1", true, false, (c, u) -> events.add("again:" + c));
        awaitEvent("again:1001");
    }
}

/*
 * Base for the Robolectric job tests. Each test gets the singleton engine on the test Application
 * and a callback that turns each engine event into a "name:args" string. Helpers pump the main
 * looper until a condition holds. Set-up and tear-down reset the ShadowLVJNIBridge state around
 * each test and take the engine down in this order: logout, receiver unregister, unInitSDK. Tests
 * reach a usable engine through authAndStepBehindLicence or login and add room members with peer,
 * each a bare LVJNIBridge that records its own listener events.
 */
package com.lanvitor.rtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVNetworkProbeContent;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.receiver.LVNetworkTypeChangeReceiver;
import com.lanvitor.rtc.stubs.ShadowLVJNIBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the job tests: the engine from getInstance, the licence stand-in's refusal,
 * the test's own step behind it, a recording LVRTCCallback and second users as plain bridges.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected Application context;
    protected LVRTCEngine engine;
    /** Every LVRTCCallback event as "name:args". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Buffers handed to onDrawFrame, in the order they arrive.
     */
    protected final List<ByteBuffer> drawnFrames = new CopyOnWriteArrayList<>();
    /**
     * Given to the engine in authAndStepBehindLicence, so engine callbacks reach events only after
     * that step.
     */
    protected final LVRTCCallback callback = new RecordingCallback();

    @Before
    public void setUpEngine() {
        // Cleared before getInstance so values kept by an earlier test cannot leak into this one.
        ShadowLVJNIBridge.reset();
        context = RuntimeEnvironment.getApplication();
        engine = LVRTCEngine.getInstance(context);
    }

    @After
    public void tearDownEngine() {
        // Runs even when the test never logged in, with a null callback, and always before
        // unInitSDK.
        engine.logoutRoom(null);
        LVNetworkTypeChangeReceiver.getInstance().unregister(); // peers' bridges registered it too
        engine.unInitSDK();
        ShadowLVJNIBridge.reset();
    }

    /** Asks auth (the stand-in refuses it), then the test itself sets mAuthResult to 0. */
    protected int authAndStepBehindLicence() {
        // MIN_VALUE marks "no result yet", because the refusal code could be any other int.
        final int[] result = {Integer.MIN_VALUE};
        engine.auth("appId", "appSign", "host", r -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        // Set only after the auth callback has fired, once auth has produced its result.
        ReflectionHelpers.setField(engine, "mAuthResult", 0);
        engine.setLiveRoomCallback(callback);
        return result[0];
    }

    /** auth behind the licence, then loginRoom; waits for the login result. */
    protected void login(String room, String uid) {
        authAndStepBehindLicence();
        // The callback records the code and then the users, so awaitEvent("login:0") matches by
        // prefix whatever user list follows.
        engine.loginRoom(room, uid, true, false, (code, users) -> events.add("login:" + code + ":" + users));
        awaitEvent("login:0");
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            // The deadline is checked on each pass, so a condition that is never met fails with
            // "timed out" after about 5 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Idling runs the work on the main looper; the 5 ms sleep gives other threads time to
            // post theirs.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void awaitEvent(String prefix) {
        await(() -> hasEvent(prefix));
    }

    /**
     * Prefix match: "volume:" matches any volume report, and "firstAudio" matches "firstAudio:p".
     */
    protected boolean hasEvent(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) return true;
        }
        return false;
    }

    protected void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second user: its own LVJNIBridge, recording its events. */
    protected Peer peer(String room, String uid) {
        Peer peer = new Peer(uid);
        LVEnterRoomParams params = new LVEnterRoomParams();
        params.setRoomId(room);
        params.setUserId(uid);
        // The peer enters the room straight through its own bridge, with no engine and no auth
        // step.
        peer.bridge.enterRoom(params);
        return peer;
    }

    /**
     * Each listener method here appends one "name:args" string to the peer's own list;
     * onDisplayFrame also keeps the buffer.
     */
    protected class Peer implements LVEventListener {
        public final LVJNIBridge bridge;
        public final String uid;
        /**
         * This peer's events, kept apart from the test's events list.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<ByteBuffer> frames = new CopyOnWriteArrayList<>();

        Peer(String uid) {
            this.uid = uid;
            bridge = new LVJNIBridge(context, 1, null);
            bridge.setListener(this);
        }

        public boolean has(String prefix) {
            for (String e : events) {
                if (e.startsWith(prefix)) return true;
            }
            return false;
        }

        @Override public void onAddMember(LVUser user) { events.add("add:" + user.userId); }
        @Override public void onRemoveMember(String uid) { events.add("remove:" + uid); }
        @Override public void onKickOff(int reason, String roomId) { events.add("kick:" + reason + ":" + roomId); }
        @Override public void onEnterRoomComplete(int retCode, ArrayList<LVUser> members) { events.add("enter:" + retCode + ":" + members); }
        @Override public void onExitRoomComplete() { events.add("exit"); }
        @Override public void onRoomDisconnect(int reason) { events.add("disconnect:" + reason); }
        @Override public void onRoomReconnected() { events.add("reconnected"); }
        @Override public void onPublishQualityUpdate(LVVideoStatistic s) { events.add("publishQuality:" + s); }
        @Override public void onPublishStateUpdate(String uid, int code) { events.add("publish:" + code); }
        @Override public void onPlayQualityUpdate(LVVideoStatistic s, String uid) { events.add("playQuality:" + uid + ":" + s); }
        /**
         * Only the record type is kept; the buffer and the four ints are dropped.
         */
        @Override public void onAudioRecordFrame(ByteBuffer data, int a, int b, int c, int d, LVConstants.AudioRecordType t) { events.add("record:" + t); }
        @Override public void onAudioVolume(ArrayList<LVAudioVolume> volumes) { events.add("volume:" + volumes); }
        @Override public void onPlayStateUpdate(String roomId, String uid, int code) { events.add("play:" + uid + ":" + code); }
        @Override public void onAudioModeChange(int mode) { events.add("audioMode:" + mode); }
        @Override public void onError(int errorCode) { events.add("error:" + errorCode); }
        @Override public void onReceivedFirstAudioFrame(String uid) { events.add("firstAudio:" + uid); }
        /**
         * Keeps the buffer, records the uid, the size and the side info, and always returns 0.
         */
        @Override public long onDisplayFrame(ByteBuffer data, int w, int h, int stride, String uid, String sei) {
            frames.add(data);
            events.add("frame:" + uid + ":" + w + "x" + h + ":" + sei);
            return 0;
        }
        @Override public void onReceiveRoomMessage(String uid, String message) { events.add("message:" + uid + ":" + message); }
        @Override public void onMicphoneEnabled(String uid, boolean enabled) { events.add("mic:" + uid + ":" + enabled); }
        @Override public void onNetworkProbeContent(LVNetworkProbeContent content) { events.add("probe:" + content.rtt); }
    }

    /**
     * Each method appends one "name:args" string to the shared events. onDrawFrame also keeps the
     * buffer, and onMediaSideInfoInPublishVideoFrame returns a fixed string and records nothing.
     */
    private class RecordingCallback implements LVRTCCallback {
        @Override public long onDrawFrame(ByteBuffer buf, int w, int h, int stride, String uid, String sei) {
            drawnFrames.add(buf);
            events.add("draw:" + uid + ":" + w + "x" + h + ":" + sei);
            return 0;
        }
        @Override public void onReceivedFirstVideoFrame(String uid, String streamId) { events.add("firstVideo:" + uid); }
        @Override public void onReceivedFirstAudioFrame(String uid, String streamId) { events.add("firstAudio:" + uid); }
        @Override public void onAddRemoter(LVUser user) { events.add("addRemoter:" + user.userId); }
        @Override public void onDeleteRemoter(String uid) { events.add("deleteRemoter:" + uid); }
        @Override public void onKickOff(int code, String roomId) { events.add("kickOff:" + code + ":" + roomId); }
        @Override public void onRoomDisconnected(int reason) { events.add("disconnected:" + reason); }
        @Override public void onRoomReconnected() { events.add("reconnected"); }
        @Override public void onMixComplete(boolean complete) { events.add("mix:" + complete); }
        @Override public void onPublishQualityUpdate(LVVideoStatistic s) { events.add("publishQuality:" + s); }
        @Override public void onPublishStateUpdate(int status) { events.add("publishState:" + status); }
        @Override public void onPlayQualityUpdate(LVVideoStatistic s, String uid) { events.add("playQuality:" + uid + ":" + s); }
        @Override public void onPlayStateUpdate(int status, String uid) { events.add("playState:" + status + ":" + uid); }
        @Override public void onAudioMixStream(ByteBuffer buf, int a, int b, int c, int d, LVConstants.AudioRecordType t) {
            // Records the buffer's remaining byte count first, then the four ints and the type in
            // call order; audioRecord matches this exact string.
            events.add("audioMix:" + buf.remaining() + ":" + a + ":" + b + ":" + c + ":" + d + ":" + t);
        }
        @Override public void onAudioVolumeUpdate(ArrayList<LVAudioVolume> volumes) { events.add("volume:" + volumes); }
        @Override public void onExitRoomComplete() { events.add("exitRoom"); }
        @Override public String onMediaSideInfoInPublishVideoFrame() { return "sei-cb"; }
        @Override public void onError(int code) { events.add("error:" + code); }
        @Override public void onAudioMixerPlayerProgress(int ms) { events.add("mixProgress:" + ms); }
        @Override public void onAudioMixerPlayerFinish() { events.add("mixFinish"); }
        @Override public void onReceiveRoomMessage(String uid, String message) { events.add("message:" + uid + ":" + message); }
        @Override public void onMicphoneEnabled(String uid, boolean enabled) { events.add("mic:" + uid + ":" + enabled); }
    }
}

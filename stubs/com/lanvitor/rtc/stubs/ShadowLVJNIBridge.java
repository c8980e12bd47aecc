/*
 * Keeps every bridge's room membership, links, play and mute sets, sound levels, recorders and
 * kept values in static tables guarded by LOCK, so all bridges in the JVM see one shared state.
 * Instance natives work on mClient, which only NCMRtcSetup creates, so setup has to come before
 * them. Most work runs through locked(), which queues callbacks in a Calls list and makes them
 * only after LOCK is released. Volume and quality reports run as fixed-rate tasks on one daemon
 * timer thread; each client keeps at most one task per report name, and a new period replaces the
 * old task. call() invokes every declared LVJNIBridge method with the given name, passing the
 * client's weak reference first.
 */
package com.lanvitor.rtc.stubs;

import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;

import com.lanvitor.rtc.entity.*;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.*;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.*;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Stand-in for the maker's native media engine (liblinkv), which cannot be had: a Robolectric shadow
 * of LVJNIBridge's natives, one in-process "server" for every bridge in the JVM. It answers from its
 * input and calls the bridge's private static on...Native callbacks by reflection, as native code
 * would. The licence check (NCMRtcAuth) always refuses.
 * <p>
 * Publish / play codes: 0 started, 1 stopped, 2 not in a room. Static natives without a bridge act
 * on the earliest set-up bridge still registered. Values handed over are read back with kept(key).
 */
@Implements(LVJNIBridge.class)
public class ShadowLVJNIBridge {
    private static final String TAG = "LVEngineStub", VERSION_NAME = "1.0.0";
    private static final int VERSION = 10000, INFO = 1, ERROR = 3;

    private static final Object LOCK = new Object();
    private static final List<Client> sClients = new ArrayList<>();
    private static final Map<String, List<Client>> sRooms = new HashMap<>();
    private static final Map<String, Integer> sLevels = new ConcurrentHashMap<>();
    private static final Map<String, FileOutputStream> sRecorders = new HashMap<>();
    private static final Map<String, Object> sKept = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "lv-engine-stub-timer");
        t.setDaemon(true);
        return t;
    });

    private Client mClient;

    private static final class Client {
        final Object ref; // the WeakReference given to NCMRtcSetup
        String uid, room;
        boolean publishing, outputMute, autoSync;
        final Set<String> playing = new HashSet<>(), videoMuted = new HashSet<>(), audioMuted = new HashSet<>(),
                heardAudio = new HashSet<>();
        final Set<Client> links = new HashSet<>();
        Stats published = new Stats();
        final Map<String, Stats> played = new HashMap<>();
        final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
        LVAudioRecordConfig recordConfig = new LVAudioRecordConfig();
        int recordMask;
        byte[] recordRest = new byte[0];

        Client(Object ref) {
            this.ref = ref;
        }

        void cancelTasks() {
            tasks.values().forEach(f -> f.cancel(false));
        }
    }

    /** Frames and bytes of a quality cycle, and the last frame size. */
    private static final class Stats {
        long frames, bytes;
        int width, height;

        void count(int w, int h, int size) {
            frames++;
            bytes += size;
            width = w;
            height = h;
        }

        LVVideoStatistic take(int cycleSec) {
            LVVideoStatistic s = new LVVideoStatistic((int) (frames / cycleSec), (int) (bytes * 8 / cycleSec), width, height);
            frames = bytes = 0;
            return s;
        }
    }

    /** Callbacks collected under LOCK, to be made after it. */
    private static final class Calls extends ArrayList<Runnable> {
        void to(Client c, String method, Object... args) {
            add(() -> call(c, method, args));
        }

        void toOthers(Client c, String method, Object... args) {
            room(c.room).stream().filter(m -> m != c).forEach(m -> to(m, method, args));
        }
    }

    /** Runs work under LOCK, then makes the callbacks it collected. */
    private static void locked(Consumer<Calls> work) {
        Calls out = new Calls();
        synchronized (LOCK) {
            work.accept(out);
        }
        out.forEach(Runnable::run);
    }

    private static List<Client> room(String id) {
        return sRooms.getOrDefault(id, List.of());
    }

    /** A value the SDK handed over (see the keep calls), null if never set. */
    public static Object kept(String key) {
        return sKept.get(key);
    }

    /** Drops every bridge, room, level, recorder and kept value. */
    public static void reset() {
        synchronized (LOCK) {
            sClients.forEach(Client::cancelTasks);
            sClients.clear();
            sRooms.clear();
            sLevels.clear();
            sRecorders.values().forEach(ShadowLVJNIBridge::close);
            sRecorders.clear();
            sKept.clear();
        }
    }

    @Implementation
    protected static void NCMRtcInit() { }
    @Implementation
    protected static int NCMRtcGetSDKVersion() { return VERSION; }
    @Implementation
    protected static String NCMRtcGetVersionName() { return VERSION_NAME; }
    @Implementation
    protected static String NCMRtcGetBuildVersion() {
        return "{\"version\":" + VERSION + ",\"name\":\"" + VERSION_NAME + "\",\"build\":\"in-process stand-in\"}";
    }

    @Implementation
    protected static void NCMRtcUseTestEnv(boolean testEnv) { keep("testEnv", testEnv); }
    @Implementation
    protected static void NCMRtcUseInternationalEnv(boolean internationalEnv) { keep("internationalEnv", internationalEnv); }
    @Implementation
    public static String NCMLogUploadUrl() { return "https://log-presign.example/v1/presign"; }
    @Implementation
    public static void NCMSetDebugServerIp(String ip) { keep("debugServerIp", ip); }
    @Implementation
    protected void NCMRtcSetIpInfo(String jsonIpInfo) { keep("ipInfo", jsonIpInfo); }
    @Implementation
    protected void NCMAuthCostMs(int costMs) { }
    @Implementation
    protected void NCMRtcSetAVConfig(Object configObj) { keep("avConfig", configObj); }
    @Implementation
    public void NCMSetAecMode(int mode) { keep("aecMode", mode); }
    @Implementation
    public void NCMSetNsMode(int mode) { keep("nsMode", mode); }
    @Implementation
    protected void NCMSetPlayVolume(String userId, int volume) { }
    @Implementation
    protected void NCMNetTypeChanged() { }

    @Implementation
    protected void NCMRtcSetCMRtcLogLevel(int logLevel, String logDirPath) {
        keep("logLevel", logLevel);
        keep("logDir", logDirPath);
    }

    @Implementation
    protected void NCMRtcSetup(Object weakReference, Object context) {
        mClient = new Client(weakReference);
        locked(out -> sClients.add(mClient));
        log(INFO, "bridge set up");
    }

    @Implementation
    protected void NCMRtcFinalize() {
        locked(out -> {
            leave(mClient, out);
            mClient.cancelTasks();
            sClients.remove(mClient);
        });
    }

    /** The licence server's answer: always a refusal. */
    @Implementation
    protected int NCMRtcAuth(String appid, String appSign, String uExtJson) {
        keep("authExtra", uExtJson);
        log(ERROR, "auth appId=" + appid + " extra=" + uExtJson + " refused");
        return 1;
    }

    @Implementation
    protected int NCMRtcEnterRoom(String userID, boolean isPublish, String roomID, boolean isAudioOnly,
                                  int encoderFlag, int decoderFlag, int signalTimeoutSec, int mediaTimeoutSec,
                                  Object externalAudioConfig) {
        Map<String, Object> params = new HashMap<>(Map.of("encoderFlag", encoderFlag, "decoderFlag", decoderFlag));
        params.put("externalAudioConfig", externalAudioConfig);
        keep("enterRoom:" + userID, params);
        locked(out -> {
            leave(mClient, out);
            for (Client o : sClients) {
                if (o != mClient && o.room != null && userID.equals(o.uid)) {
                    out.to(o, "onKickOutNative", 1, o.room);
                    leave(o, out);
                }
            }
            ArrayList<LVUser> there = new ArrayList<>();
            for (Client m : room(roomID)) there.add(new LVUser(m.uid));
            sRooms.computeIfAbsent(roomID, k -> new ArrayList<>()).add(mClient);
            mClient.uid = userID;
            mClient.room = roomID;
            out.to(mClient, "onEnterRoomCompleteNative", 0, there);
            out.toOthers(mClient, "onAddRemoterMethodNative", new ArrayList<>(List.of(new LVUser(userID))));
        });
        return 0;
    }

    @Implementation
    protected int NCMRtcExitRoom() {
        if (mClient.room == null) return -1;
        locked(out -> {
            leave(mClient, out);
            out.to(mClient, "onExitRoomCompleteNative");
        });
        return 0;
    }

    /** Takes c out of its room, if any: the members and those linked to it are told. */
    private static void leave(Client c, Calls out) {
        if (c.room == null) return;
        out.toOthers(c, "onRemoveRemoterMethodNative", c.uid);
        for (Client x : sClients) {
            if (x.links.remove(c)) out.to(x, "onRemoveRemoterMethodNative", c.uid);
        }
        sRooms.get(c.room).remove(c);
        sRooms.values().removeIf(List::isEmpty);
        sLevels.remove(c.uid);
        c.links.clear();
        c.playing.clear();
        c.heardAudio.clear();
        c.played.clear();
        c.room = null;
        c.publishing = false;
    }

    /** Whether c plays what s sends: s's user, from s's room or a linked one. */
    private static boolean plays(Client c, Client s) {
        return c != s && s.room != null && (s.room.equals(c.room) || c.links.contains(s)) && c.playing.contains(s.uid);
    }

    @Implementation
    protected int NCMSendRoomMessage(String jsonMessage) {
        if (mClient.room == null) return -1;
        locked(out -> out.toOthers(mClient, "onReceiveRoomMessageNative", mClient.uid, jsonMessage));
        return 0;
    }

    @Implementation
    protected void NCMRtcLinkRoom(String roomID, String linkUserId) {
        locked(out -> {
            ArrayList<LVUser> users = new ArrayList<>();
            for (Client m : mClient.room == null ? List.<Client>of() : room(roomID)) {
                if (m != mClient && matches(linkUserId, m.uid) && mClient.links.add(m)) users.add(new LVUser(m.uid));
            }
            if (!users.isEmpty()) out.to(mClient, "onAddRemoterMethodNative", users);
        });
    }

    @Implementation
    protected void NCMRtcUnLinkRoom(String roomID, String unlinkUserId) {
        locked(out -> mClient.links.removeIf(m -> {
            boolean match = m.room.equals(roomID) && matches(unlinkUserId, m.uid);
            if (match) out.to(mClient, "onRemoveRemoterMethodNative", m.uid);
            return match;
        }));
    }

    @Implementation
    protected void NCMRtcSetNetStateUpdate(boolean isConnection) {
        if (mClient.room == null) return;
        if (isConnection) call(mClient, "onRoomReconnectedNative");
        else call(mClient, "onRoomDisconnectNative", 1);
    }

    @Implementation
    protected void NCMRtcStartPublishing() { state(null, true); }
    @Implementation
    protected void NCMRtcStopPublishing() { state(null, false); }
    @Implementation
    protected void NCMRtcStartPlayingStream(String userID) { state(userID, true); }
    @Implementation
    protected void NCMRtcStopPlayingStream(String userID) { state(userID, false); }

    /** Publishing (uid null) or playing uid starts / stops. */
    private void state(String uid, boolean start) {
        locked(out -> {
            String room = mClient.room;
            int code = room == null ? 2 : start ? 0 : 1;
            if (uid == null) {
                mClient.publishing = start && room != null;
                mClient.published = new Stats();
                out.to(mClient, "onPublishStateUpdateNative", room, code);
            } else {
                mClient.heardAudio.remove(uid);
                mClient.played.remove(uid);
                set(mClient.playing, uid, start && room != null);
                out.to(mClient, "onPlayStateUpdateNative", room, uid, code);
            }
        });
    }

    @Implementation
    protected int NCMRtcOnI420FrameCaptured(int rotation, long timestampUs, int width, int height,
                                            int encodeWidth, int encodeHeight, ByteBuffer I420data, String sei) {
        ByteBuffer src = I420data.duplicate().clear();
        byte[] bytes = new byte[Math.min(width * height * 3 / 2, src.capacity())];
        src.get(bytes);
        frame(width, height, bytes, sei);
        return 0;
    }

    @Implementation
    protected int NCMRtcOnTextureFrameCaptured(int rotation, long timestampUs, Object textureBuffer, String sei) {
        VideoFrame.I420Buffer i420 = ((VideoFrame.Buffer) textureBuffer).toI420(); // planes packed tight
        ByteBuffer y = i420.getDataY(), u = i420.getDataU(), v = i420.getDataV();
        byte[] bytes = new byte[y.remaining() + u.remaining() + v.remaining()];
        ByteBuffer.wrap(bytes).put(y.duplicate()).put(u.duplicate()).put(v.duplicate());
        frame(i420.getWidth(), i420.getHeight(), bytes, sei);
        i420.release();
        return 0;
    }

    /** A frame this bridge publishes: to each player, the statistics, the recorder of its user. */
    private void frame(int w, int h, byte[] bytes, String sei) {
        Client s = mClient;
        locked(out -> {
            if (!s.publishing) return;
            s.published.count(w, h, bytes.length);
            for (Client c : sClients) {
                if (!plays(c, s) || c.videoMuted.contains(s.uid)) continue;
                c.played.computeIfAbsent(s.uid, k -> new Stats()).count(w, h, bytes.length);
                out.to(c, "onFrameFromNative", direct(bytes, 0, bytes.length), w, h, w, s.uid, sei);
            }
            try {
                if (sRecorders.containsKey(s.uid)) sRecorders.get(s.uid).write(bytes);
            } catch (IOException e) {
                Logging.e(TAG, "recorder write failed", e);
            }
        });
    }

    @Implementation
    protected static int NCMMuteRemoteVideoStream(String uid, boolean mute) { return onPrimary(c -> set(c.videoMuted, uid, mute)); }
    @Implementation
    protected static int NCMMuteRemoteAudioStream(String uid, boolean mute) { return onPrimary(c -> set(c.audioMuted, uid, mute)); }
    @Implementation
    protected static int NCMAutoSyncMicrophoneState(boolean sync) { return onPrimary(c -> c.autoSync = sync); }
    @Implementation
    protected static int NCMAdjustRecordingSignalVolume(int volume) { return onPrimary(c -> keep("recordingVolume", volume)); }

    /** Applies to the primary bridge: 0, or -1 if there is none. */
    private static int onPrimary(Consumer<Client> action) {
        synchronized (LOCK) {
            if (sClients.isEmpty()) return -1;
            action.accept(sClients.get(0));
            return 0;
        }
    }

    private static void set(Set<String> set, String uid, boolean in) {
        if (in) set.add(uid);
        else set.remove(uid);
    }

    /** true when every user the config names is publishing in the room. */
    @Implementation
    protected void NCMRtcMixStream(Object configObj) {
        keep("mixConfig", configObj);
        List<LVMixStreamConfig.MixStreamUser> users = ((LVMixStreamConfig) configObj).users;
        locked(out -> out.to(mClient, "onMixerResultMethodNative", !users.isEmpty() && users.stream().allMatch(u ->
                room(mClient.room).stream().anyMatch(m -> m.publishing && m.uid.equals(u.userId)))));
    }

    @Implementation
    protected void NCMStopMixStream() { keep("mixConfig", null); }

    @Implementation
    protected static int NCMStartRecorder(String uuId, String path, int mode) {
        try {
            FileOutputStream f = new FileOutputStream(path);
            locked(out -> close(sRecorders.put(uuId, f)));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int NCMStopRecorder(String uuId) {
        synchronized (LOCK) {
            FileOutputStream f = sRecorders.remove(uuId);
            close(f);
            return f == null ? -1 : 0;
        }
    }

    @Implementation
    protected int NCMRtcPushExternalAudioBuffer(byte[] buff) {
        audio(ByteBuffer.wrap(buff), 100);
        return 0;
    }

    @Implementation
    protected void NCMRtcCacheAudioMixingData(ByteBuffer buffer, int adjustVolume) {
        sKept.merge("mixingBytes", (long) buffer.remaining(), (a, b) -> (Long) a + (Long) b);
        audio(buffer, adjustVolume);
    }

    @Implementation
    protected int NCMRtcInitAudioMixingCache(Object audioInfoCache, int channels, int sampleRate, int mode) {
        sKept.putAll(Map.of("mixing", true, "mixingChannels", channels, "mixingSampleRate", sampleRate, "mixingMode", mode,
                "mixingBytes", 0L));
        return 0;
    }

    @Implementation
    protected void NCMRtcSetAudioMixingMode(int audioMixingMode) { keep("mixingMode", audioMixingMode); }
    @Implementation
    protected void NCMRtcStopAudioMixing() { keep("mixing", false); }

    /** 16-bit LE PCM this bridge pushes: its user's level, first-audio events, the record callback. */
    private void audio(ByteBuffer pcm, int volume) {
        Client s = mClient;
        ByteBuffer b = pcm.slice().order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        double sum = 0;
        int samples = bytes.length / 2;
        for (int i = 0; i < samples; i++) sum += Math.pow(b.getShort(2 * i), 2);
        int level = samples == 0 ? 0 : (int) Math.min(100, Math.round(Math.sqrt(sum / samples) * volume / 32768));
        locked(out -> {
            if (s.room != null) sLevels.put(s.uid, s.outputMute ? 0 : level);
            for (Client c : sClients) {
                if (plays(c, s) && !c.audioMuted.contains(s.uid) && c.heardAudio.add(s.uid)) {
                    out.to(c, "onReceivedFirstAudioFrameNative", s.uid);
                }
            }
            if ((s.recordMask & 1) == 0) return;
            LVAudioRecordConfig cfg = s.recordConfig;
            int chunk = cfg.samplesPerCall * cfg.channels * 2, off = 0;
            byte[] all = ByteBuffer.allocate(s.recordRest.length + bytes.length).put(s.recordRest).put(bytes).array();
            for (; chunk > 0 && all.length - off >= chunk; off += chunk) {
                out.to(s, "onAudioRecordMixStreamNative", direct(all, off, chunk), cfg.samplerate, cfg.channels,
                        cfg.samplesPerCall, 16, 1);
            }
            s.recordRest = Arrays.copyOfRange(all, off, all.length);
        });
    }

    @Implementation
    protected int NCMRtcGetSoundLevelByUserId(String uuId) { return sLevels.getOrDefault(uuId, 0); }

    @Implementation
    protected void NCMRtcSetAudioRecordConfig(Object audioRecordParams) {
        locked(out -> {
            mClient.recordConfig = (LVAudioRecordConfig) audioRecordParams;
            mClient.recordRest = new byte[0];
        });
    }

    @Implementation
    protected void NCMRtcSetAudioRecordEnable(int type) {
        locked(out -> {
            mClient.recordMask = type;
            mClient.recordRest = new byte[0];
        });
    }

    @Implementation
    protected void NCMRtcSetAudioOutPutMute(boolean isMute) {
        keep("outputMute", isMute);
        locked(out -> {
            mClient.outputMute = isMute;
            if (mClient.autoSync) out.toOthers(mClient, "onMicphoneEnabledNative", mClient.uid, !isMute);
        });
    }

    @Implementation
    public void NCMSetAudioModel(int audioModel) {
        keep("audioModel", audioModel);
        if (audioModel >= 0) call(mClient, "onAudioModeChangeNative", audioModel);
    }

    @Implementation
    protected void NCMRtcSetAudioVolumeCallback(boolean start, int timeMs) {
        every("volume", start ? timeMs : 0, out -> {
            ArrayList<LVAudioVolume> list = new ArrayList<>();
            for (Client m : room(mClient.room)) {
                if (sLevels.containsKey(m.uid)) list.add(new LVAudioVolume(m.uid, sLevels.get(m.uid)));
            }
            if (!list.isEmpty()) out.to(mClient, "onAudioVolumeNative", list);
        });
    }

    @Implementation
    protected void NCMRtcSetPublishQualityMonitorCycle(int cycleSec) {
        locked(out -> mClient.published = new Stats());
        every("publishQuality", cycleSec * 1000L, out -> {
            if (mClient.publishing) out.to(mClient, "onPublishQualityUpdateNative", mClient.published.take(cycleSec));
        });
    }

    @Implementation
    protected void NCMRtcSetPlayQualityMonitorCycle(int cycleSec) {
        locked(out -> mClient.played.clear());
        every("playQuality", cycleSec * 1000L, out -> {
            for (String uid : mClient.playing) {
                out.to(mClient, "onPlayQualityUpdateNative", mClient.played.computeIfAbsent(uid, k -> new Stats()).take(cycleSec), uid);
            }
        });
    }

    /** Runs report as locked work every periodMs (never if <= 0), in place of the task of that name. */
    private void every(String name, long periodMs, Consumer<Calls> report) {
        ScheduledFuture<?> old = periodMs <= 0 ? mClient.tasks.remove(name) : mClient.tasks.put(name,
                sTimer.scheduleAtFixedRate(() -> locked(report), periodMs, periodMs, TimeUnit.MILLISECONDS));
        if (old != null) old.cancel(false);
    }

    /** One onNetworkProbeContentNative with the RTT of a loopback TCP connect (-1 if it fails). */
    @Implementation
    protected void NCMSetEdgeControllerCallback() {
        int rtt = -1;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long t0 = System.nanoTime();
            new Socket(server.getInetAddress(), server.getLocalPort()).close();
            rtt = (int) ((System.nanoTime() - t0) / 1_000_000);
        } catch (IOException ignored) {
        }
        call(mClient, "onNetworkProbeContentNative", new LVNetworkProbeContent(rtt));
    }

    private static ByteBuffer direct(byte[] bytes, int off, int len) {
        return ByteBuffer.allocateDirect(len).put(bytes, off, len).rewind();
    }

    /** Calls LVJNIBridge's private static callback for c, as native code would; never under LOCK. */
    private static void call(Client c, String method, Object... args) {
        try {
            for (Method m : LVJNIBridge.class.getDeclaredMethods()) {
                if (!m.getName().equals(method)) continue;
                m.setAccessible(true);
                m.invoke(null, Stream.concat(Stream.of(c.ref), Stream.of(args)).toArray());
            }
        } catch (ReflectiveOperationException e) {
            Logging.e(TAG, method + " failed", e);
        }
    }

    private static void keep(String key, Object value) {
        if (value == null) sKept.remove(key);
        else sKept.put(key, value);
    }

    /** Whether uid is the user asked for; an empty ask means every user. */
    private static boolean matches(String asked, String uid) {
        return asked == null || asked.isEmpty() || asked.equals(uid);
    }

    private static void close(FileOutputStream f) {
        try {
            if (f != null) f.close();
        } catch (IOException ignored) {
        }
    }

    /** The engine's own log, dir/linkv_yyyyMMdd.log; lines under the kept level are dropped. */
    private static synchronized void log(int severity, String msg) {
        Object dir = sKept.get("logDir"), level = sKept.get("logLevel");
        if (dir == null || level != null && (Integer) level > severity) return;
        LocalDateTime now = LocalDateTime.now();
        try (FileWriter w = new FileWriter(new File((String) dir, "linkv_" + now.format(BASIC_ISO_DATE) + ".log"), true)) {
            w.write(now + " " + msg + "\n");
        } catch (IOException e) {
            Logging.e(TAG, "log write failed", e);
        }
    }
}

package com.lanvitor.rtc.stubs;

import com.lanvitor.rtc.entity.LVAudioRecordConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVNetworkProbeContent;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.VideoFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;

/**
 * Stand-in for the maker's native media engine (liblinkv) and its servers, which cannot be had:
 * a plain in-process "server" shared by every LVJNIBridge in the JVM. It answers LVJNIBridge's
 * natives (a Robolectric shadow) and calls the bridge's private static on...Native callbacks by
 * reflection, as native code would. The licence check (NCMRtcAuth) always refuses.
 * <p>
 * Publish / play state codes: 0 started, 1 stopped, 2 refused (not in a room). The static natives
 * without a bridge (mute remote video / audio, auto-sync microphone, recording volume) act on the
 * "primary" bridge: the earliest set-up bridge still registered. Recorders are server-wide, by
 * user id. What the SDK hands over is kept and read back with {@link #kept(String)}.
 */
@Implements(LVJNIBridge.class)
public class ShadowLVJNIBridge {
    private static final String TAG = "LVEngineStub";
    private static final int VERSION = 10000;
    private static final String VERSION_NAME = "1.0.0";
    private static final int INFO = 1, ERROR = 3;
    private static final int STARTED = 0, STOPPED = 1, NOT_IN_ROOM = 2;

    private static final Object LOCK = new Object();
    private static final List<Client> sClients = new ArrayList<>();
    private static final Map<String, List<Client>> sRooms = new HashMap<>();
    private static final Map<String, Integer> sLevels = new HashMap<>();
    private static final Map<String, FileOutputStream> sRecorders = new HashMap<>();
    private static final Map<String, Object> sKept = new ConcurrentHashMap<>();
    private static ScheduledExecutorService sTimer;

    private Client mClient;

    /** One registered bridge as the server sees it. */
    private static final class Client {
        final Object ref; // the WeakReference given to NCMRtcSetup
        String uid, room;
        boolean publishing, outputMute, autoSync;
        final Set<String> playing = new HashSet<>(), videoMuted = new HashSet<>(), audioMuted = new HashSet<>(),
                heardAudio = new HashSet<>();
        final Set<Client> links = new LinkedHashSet<>();
        int pubFrames, lastW, lastH;
        long pubBytes;
        final Map<String, long[]> played = new HashMap<>(); // uid -> frames, bytes, width, height
        LVAudioRecordConfig recordConfig = new LVAudioRecordConfig();
        int recordMask;
        byte[] recordRest = new byte[0];
        ScheduledFuture<?> pubTask, playTask, volumeTask;

        Client(Object ref) {
            this.ref = ref;
        }

        void cancelTasks() {
            for (ScheduledFuture<?> f : Arrays.asList(pubTask, playTask, volumeTask)) {
                if (f != null) f.cancel(false);
            }
            pubTask = playTask = volumeTask = null;
        }
    }

    /**
     * A value the SDK handed over, null if never set: "testEnv", "internationalEnv", "debugServerIp",
     * "ipInfo", "avConfig", "aecMode", "nsMode", "recordingVolume", "logLevel", "logDir", "authAppId",
     * "authExtra", "authCostMs", "audioModel", "outputMute", "playVolume:UID", "publishQualityCycle",
     * "playQualityCycle", "mixConfig", "enterRoom:UID" (map of the enter parameters), "mixing"
     * (Boolean), "mixingBytes" (Long, since the last mixing init), "mixingMode", "mixingChannels",
     * "mixingSampleRate".
     */
    public static Object kept(String key) {
        return sKept.get(key);
    }

    /** Drops every bridge, room, level, recorder and kept value. */
    public static void reset() {
        synchronized (LOCK) {
            for (Client c : sClients) c.cancelTasks();
            sClients.clear();
            sRooms.clear();
            sLevels.clear();
            for (FileOutputStream f : sRecorders.values()) closeQuietly(f);
            sRecorders.clear();
            sKept.clear();
        }
    }

    @Implementation
    protected static void NCMRtcInit() { Logging.d(TAG, "engine stand-in " + VERSION_NAME + " loaded"); }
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
    public static String NCMLogUploadUrl() { return "http://log-presign.example:80/v1/presign"; }
    @Implementation
    public static void NCMSetDebugServerIp(String ip) { keep("debugServerIp", ip); }

    @Implementation
    protected void NCMRtcSetCMRtcLogLevel(int logLevel, String logDirPath) {
        keep("logLevel", logLevel);
        keep("logDir", logDirPath);
    }

    @Implementation
    protected void NCMRtcSetIpInfo(String jsonIpInfo) { keep("ipInfo", jsonIpInfo); }
    @Implementation
    protected void NCMAuthCostMs(int costMs) { keep("authCostMs", costMs); }
    @Implementation
    protected void NCMRtcSetAVConfig(Object configObj) { keep("avConfig", configObj); }
    @Implementation
    public void NCMSetAecMode(int mode) { keep("aecMode", mode); }
    @Implementation
    public void NCMSetNsMode(int mode) { keep("nsMode", mode); }
    @Implementation
    protected void NCMSetPlayVolume(String userId, int volume) { keep("playVolume:" + userId, volume); }
    @Implementation
    protected void NCMNetTypeChanged() { log(INFO, "network type changed"); }

    @Implementation
    protected void NCMRtcSetup(Object weakReference, Object context) {
        synchronized (LOCK) {
            mClient = new Client(weakReference);
            sClients.add(mClient);
        }
        log(INFO, "bridge set up");
    }

    @Implementation
    protected void NCMRtcFinalize() {
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            leave(mClient, out);
            mClient.cancelTasks();
            sClients.remove(mClient);
        }
        log(INFO, "bridge finalized");
        fire(out);
    }

    /** The licence server's answer: always a refusal. */
    @Implementation
    protected int NCMRtcAuth(String appid, String appSign, String uExtJson) {
        keep("authAppId", appid);
        keep("authExtra", uExtJson);
        int refused = 1;
        log(ERROR, "auth appId=" + appid + " extra=" + uExtJson + " refused: " + refused);
        return refused;
    }

    @Implementation
    protected int NCMRtcEnterRoom(String userID, boolean isPublish, String roomID, boolean isAudioOnly,
                                  int encoderFlag, int decoderFlag, int signalTimeoutSec, int mediaTimeoutSec,
                                  Object externalAudioConfig) {
        if (isEmpty(userID) || isEmpty(roomID)) {
            log(ERROR, "enter room refused: room '" + roomID + "', user '" + userID + "'");
            return 1;
        }
        Map<String, Object> params = new HashMap<>(Map.of("userId", userID, "host", isPublish, "roomId", roomID,
                "audioOnly", isAudioOnly, "encoderFlag", encoderFlag, "decoderFlag", decoderFlag,
                "signalTimeoutSec", signalTimeoutSec, "mediaTimeoutSec", mediaTimeoutSec));
        params.put("externalAudioConfig", externalAudioConfig);
        keep("enterRoom:" + userID, params);
        Client self = mClient;
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            if (!sClients.contains(self)) return 2;
            leave(self, out);
            for (Client o : new ArrayList<>(sClients)) {
                if (o != self && o.room != null && userID.equals(o.uid)) {
                    add(out, o.ref, "onKickOutNative", p(int.class, 1), p(String.class, o.room));
                    leave(o, out);
                }
            }
            List<Client> members = sRooms.computeIfAbsent(roomID, k -> new ArrayList<>());
            ArrayList<LVUser> there = new ArrayList<>();
            for (Client m : members) there.add(new LVUser(m.uid));
            add(out, self.ref, "onEnterRoomCompleteNative", p(int.class, 0), p(Object.class, there));
            for (Client m : members) {
                add(out, m.ref, "onAddRemoterMethodNative", p(Object.class, new ArrayList<>(Collections.singletonList(new LVUser(userID)))));
            }
            members.add(self);
            self.uid = userID;
            self.room = roomID;
        }
        log(INFO, "enter room " + roomID + " user " + userID + (isPublish ? " (host)" : ""));
        fire(out);
        return 0;
    }

    @Implementation
    protected int NCMRtcExitRoom() {
        List<Runnable> out = new ArrayList<>();
        String room;
        synchronized (LOCK) {
            room = mClient.room;
            if (!leave(mClient, out)) return -1;
            add(out, mClient.ref, "onExitRoomCompleteNative");
        }
        log(INFO, "exit room " + room + " user " + mClient.uid);
        fire(out);
        return 0;
    }

    /** Takes c out of its room (under LOCK): the members and those linked to it are told. */
    private static boolean leave(Client c, List<Runnable> out) {
        if (c.room == null) return false;
        List<Client> members = sRooms.get(c.room);
        members.remove(c);
        if (members.isEmpty()) sRooms.remove(c.room);
        for (Client m : members) add(out, m.ref, "onRemoveRemoterMethodNative", p(String.class, c.uid));
        for (Client x : sClients) {
            if (x.links.remove(c)) add(out, x.ref, "onRemoveRemoterMethodNative", p(String.class, c.uid));
        }
        sLevels.remove(c.uid);
        c.links.clear();
        c.room = null;
        c.publishing = false;
        c.playing.clear();
        c.heardAudio.clear();
        c.played.clear();
        return true;
    }

    /** Whether what s sends reaches c: c is in s's room or has linked s. */
    private static boolean reaches(Client s, Client c) {
        return c != s && c.room != null && s.room != null && (s.room.equals(c.room) || c.links.contains(s));
    }

    @Implementation
    protected int NCMSendRoomMessage(String jsonMessage) {
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            if (mClient.room == null) return -1;
            for (Client m : sRooms.get(mClient.room)) {
                if (m != mClient) {
                    add(out, m.ref, "onReceiveRoomMessageNative", p(String.class, mClient.uid), p(String.class, jsonMessage));
                }
            }
        }
        log(INFO, "room message from " + mClient.uid + ": " + jsonMessage);
        fire(out);
        return 0;
    }

    @Implementation
    protected void NCMRtcLinkRoom(String roomID, String linkUserId) {
        ArrayList<LVUser> users = new ArrayList<>();
        synchronized (LOCK) {
            List<Client> members = sRooms.get(roomID);
            if (mClient.room != null && members != null) {
                for (Client m : members) {
                    if (m != mClient && (isEmpty(linkUserId) || linkUserId.equals(m.uid)) && mClient.links.add(m)) {
                        users.add(new LVUser(m.uid));
                    }
                }
            }
        }
        log(INFO, "link room " + roomID + " user '" + linkUserId + "': " + users);
        if (!users.isEmpty()) call(mClient.ref, "onAddRemoterMethodNative", p(Object.class, users));
    }

    @Implementation
    protected void NCMRtcUnLinkRoom(String roomID, String unlinkUserId) {
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            for (Client m : new ArrayList<>(mClient.links)) {
                if (roomID != null && roomID.equals(m.room) && (isEmpty(unlinkUserId) || unlinkUserId.equals(m.uid))) {
                    mClient.links.remove(m);
                    add(out, mClient.ref, "onRemoveRemoterMethodNative", p(String.class, m.uid));
                }
            }
        }
        log(INFO, "unlink room " + roomID + " user '" + unlinkUserId + "'");
        fire(out);
    }

    @Implementation
    protected void NCMRtcSetNetStateUpdate(boolean isConnection) {
        log(INFO, "network " + (isConnection ? "back" : "lost"));
        if (mClient.room == null) return;
        if (isConnection) call(mClient.ref, "onRoomReconnectedNative");
        else call(mClient.ref, "onRoomDisconnectNative", p(int.class, 1));
    }

    @Implementation
    protected void NCMRtcStartPublishing() { state(null, true); }
    @Implementation
    protected void NCMRtcStopPublishing() { state(null, false); }
    @Implementation
    protected void NCMRtcStartPlayingStream(String userID) { state(userID, true); }
    @Implementation
    protected void NCMRtcStopPlayingStream(String userID) { state(userID, false); }

    /** Starts / stops publishing (uid null) or playing uid; reports 0 started, 1 stopped, 2 not in a room. */
    private void state(String uid, boolean start) {
        int code;
        String room;
        synchronized (LOCK) {
            room = mClient.room;
            code = room == null ? NOT_IN_ROOM : start ? STARTED : STOPPED;
            if (uid == null) {
                mClient.publishing = start && room != null;
                mClient.pubFrames = 0;
                mClient.pubBytes = 0;
            } else {
                mClient.heardAudio.remove(uid);
                mClient.played.remove(uid);
                set(mClient.playing, uid, start && room != null);
            }
        }
        log(INFO, (uid == null ? "publish " + mClient.uid : "play " + uid) + (start ? " start: " : " stop: ") + code);
        if (uid == null) call(mClient.ref, "onPublishStateUpdateNative", p(String.class, room), p(int.class, code));
        else call(mClient.ref, "onPlayStateUpdateNative", p(String.class, room), p(String.class, uid), p(int.class, code));
    }

    @Implementation
    protected int NCMRtcOnI420FrameCaptured(int rotation, long timestampUs, int width, int height,
                                            int encodeWidth, int encodeHeight, ByteBuffer I420data, String sei) {
        ByteBuffer src = I420data.duplicate();
        src.clear();
        byte[] bytes = new byte[Math.min(width * height * 3 / 2, src.capacity())];
        src.get(bytes);
        return frame(mClient, width, height, bytes, sei);
    }

    @Implementation
    protected int NCMRtcOnTextureFrameCaptured(int rotation, long timestampUs, Object textureBuffer, String sei) {
        VideoFrame.I420Buffer i420 = ((VideoFrame.Buffer) textureBuffer).toI420();
        int w = i420.getWidth(), h = i420.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
        ByteBuffer packed = ByteBuffer.allocate(w * h + 2 * cw * ch);
        plane(i420.getDataY(), i420.getStrideY(), w, h, packed);
        plane(i420.getDataU(), i420.getStrideU(), cw, ch, packed);
        plane(i420.getDataV(), i420.getStrideV(), cw, ch, packed);
        i420.release();
        return frame(mClient, w, h, packed.array(), sei);
    }

    private static void plane(ByteBuffer src, int stride, int w, int h, ByteBuffer dst) {
        ByteBuffer s = src.duplicate();
        int base = s.position();
        for (int r = 0; r < h; r++) {
            s.limit(base + r * stride + w).position(base + r * stride);
            dst.put(s);
        }
    }

    /** A frame s publishes: to every player of s, the statistics and the recorder of s. */
    private static int frame(Client s, int w, int h, byte[] bytes, String sei) {
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            if (!s.publishing || s.room == null) return 0;
            s.pubFrames++;
            s.pubBytes += bytes.length;
            s.lastW = w;
            s.lastH = h;
            for (Client c : sClients) {
                if (reaches(s, c) && c.playing.contains(s.uid) && !c.videoMuted.contains(s.uid)) {
                    long[] st = c.played.computeIfAbsent(s.uid, k -> new long[4]);
                    st[0]++;
                    st[1] += bytes.length;
                    st[2] = w;
                    st[3] = h;
                    ByteBuffer copy = ByteBuffer.allocateDirect(bytes.length);
                    copy.put(bytes).rewind();
                    add(out, c.ref, "onFrameFromNative", p(ByteBuffer.class, copy), p(int.class, w), p(int.class, h),
                            p(int.class, w), p(String.class, s.uid), p(String.class, sei));
                }
            }
            FileOutputStream rec = sRecorders.get(s.uid);
            if (rec != null) {
                try {
                    rec.write(bytes);
                } catch (IOException e) {
                    Logging.e(TAG, "recorder write failed", e);
                }
            }
        }
        fire(out);
        return 0;
    }

    @Implementation
    protected static int NCMMuteRemoteVideoStream(String uid, boolean mute) { return onPrimary(c -> set(c.videoMuted, uid, mute)); }
    @Implementation
    protected static int NCMMuteRemoteAudioStream(String uid, boolean mute) { return onPrimary(c -> set(c.audioMuted, uid, mute)); }
    @Implementation
    protected static int NCMAutoSyncMicrophoneState(boolean sync) { return onPrimary(c -> c.autoSync = sync); }
    @Implementation
    protected static int NCMAdjustRecordingSignalVolume(int volume) { return onPrimary(c -> keep("recordingVolume", volume)); }

    /** Applies to the primary bridge (the earliest set-up one still registered): 0, -1 if none. */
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

    @Implementation
    protected void NCMRtcMixStream(Object configObj) {
        LVMixStreamConfig config = (LVMixStreamConfig) configObj;
        boolean ok;
        synchronized (LOCK) {
            ok = mClient.room != null && config != null && !config.users.isEmpty();
            for (int i = 0; ok && i < config.users.size(); i++) {
                ok = false;
                for (Client m : sRooms.get(mClient.room)) ok |= m.publishing && m.uid.equals(config.users.get(i).userId);
            }
        }
        keep("mixConfig", configObj);
        log(INFO, "mix " + configObj + ": " + ok);
        call(mClient.ref, "onMixerResultMethodNative", p(boolean.class, ok));
    }

    @Implementation
    protected void NCMStopMixStream() {
        sKept.remove("mixConfig");
        log(INFO, "mix stopped");
    }

    @Implementation
    protected static int NCMStartRecorder(String uuId, String path, int mode) {
        FileOutputStream f;
        try {
            f = new FileOutputStream(path);
        } catch (IOException e) {
            log(ERROR, "recorder cannot open " + path);
            return -1;
        }
        synchronized (LOCK) {
            closeQuietly(sRecorders.put(uuId, f));
        }
        log(INFO, "recorder start " + uuId + " -> " + path + ", mode " + mode);
        return 0;
    }

    @Implementation
    protected static int NCMStopRecorder(String uuId) {
        FileOutputStream f;
        synchronized (LOCK) {
            f = sRecorders.remove(uuId);
        }
        if (f == null) return -1;
        closeQuietly(f);
        log(INFO, "recorder stop " + uuId);
        return 0;
    }

    @Implementation
    protected int NCMRtcPushExternalAudioBuffer(byte[] buff) {
        audio(mClient, ByteBuffer.wrap(buff), 100);
        return 0;
    }

    @Implementation
    protected void NCMRtcCacheAudioMixingData(ByteBuffer buffer, int adjustVolume) {
        sKept.merge("mixingBytes", (long) buffer.remaining(), (a, b) -> (Long) a + (Long) b);
        audio(mClient, buffer, adjustVolume);
    }

    @Implementation
    protected int NCMRtcInitAudioMixingCache(Object audioInfoCache, int channels, int sampleRate, int mode) {
        keep("mixing", true);
        keep("mixingChannels", channels);
        keep("mixingSampleRate", sampleRate);
        keep("mixingMode", mode);
        keep("mixingBytes", 0L);
        log(INFO, "audio mixing " + channels + " ch " + sampleRate + " Hz, mode " + mode);
        return 0;
    }

    @Implementation
    protected void NCMRtcSetAudioMixingMode(int audioMixingMode) { keep("mixingMode", audioMixingMode); }
    @Implementation
    protected void NCMRtcStopAudioMixing() { keep("mixing", false); }

    /** 16-bit LE PCM that s pushes: its level, first-audio events, the local record callback. */
    private static void audio(Client s, ByteBuffer pcm, int volume) {
        ByteBuffer b = pcm.slice().order(ByteOrder.LITTLE_ENDIAN);
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        double sum = 0;
        int samples = bytes.length / 2;
        for (int i = 0; i < samples; i++) {
            double v = b.getShort(2 * i);
            sum += v * v;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            if (s.room != null) {
                sLevels.put(s.uid, s.outputMute ? 0 : (int) Math.min(100, Math.round(rms * volume / 32768)));
            }
            for (Client c : sClients) {
                if (reaches(s, c) && c.playing.contains(s.uid) && !c.audioMuted.contains(s.uid) && c.heardAudio.add(s.uid)) {
                    add(out, c.ref, "onReceivedFirstAudioFrameNative", p(String.class, s.uid));
                }
            }
            if ((s.recordMask & 1) != 0) {
                LVAudioRecordConfig cfg = s.recordConfig;
                int chunk = cfg.samplesPerCall * cfg.channels * 2, off = 0;
                byte[] all = Arrays.copyOf(s.recordRest, s.recordRest.length + bytes.length);
                System.arraycopy(bytes, 0, all, s.recordRest.length, bytes.length);
                for (; chunk > 0 && all.length - off >= chunk; off += chunk) {
                    ByteBuffer piece = ByteBuffer.allocateDirect(chunk);
                    piece.put(all, off, chunk).rewind();
                    add(out, s.ref, "onAudioRecordMixStreamNative", p(ByteBuffer.class, piece), p(int.class, cfg.samplerate),
                            p(int.class, cfg.channels), p(int.class, cfg.samplesPerCall), p(int.class, 16), p(int.class, 1));
                }
                s.recordRest = Arrays.copyOfRange(all, off, all.length);
            }
        }
        fire(out);
    }

    @Implementation
    protected int NCMRtcGetSoundLevelByUserId(String uuId) {
        synchronized (LOCK) {
            return sLevels.getOrDefault(uuId, 0);
        }
    }

    @Implementation
    protected void NCMRtcSetAudioRecordConfig(Object audioRecordParams) {
        synchronized (LOCK) {
            mClient.recordConfig = audioRecordParams instanceof LVAudioRecordConfig
                    ? (LVAudioRecordConfig) audioRecordParams : new LVAudioRecordConfig();
            mClient.recordRest = new byte[0];
        }
    }

    @Implementation
    protected void NCMRtcSetAudioRecordEnable(int type) {
        synchronized (LOCK) {
            mClient.recordMask = type;
            mClient.recordRest = new byte[0];
        }
        log(INFO, "audio record mask " + type);
    }

    @Implementation
    protected void NCMRtcSetAudioOutPutMute(boolean isMute) {
        keep("outputMute", isMute);
        List<Runnable> out = new ArrayList<>();
        synchronized (LOCK) {
            mClient.outputMute = isMute;
            if (mClient.autoSync && mClient.room != null) {
                for (Client m : sRooms.get(mClient.room)) {
                    if (m != mClient) {
                        add(out, m.ref, "onMicphoneEnabledNative", p(String.class, mClient.uid), p(boolean.class, !isMute));
                    }
                }
            }
        }
        fire(out);
    }

    @Implementation
    public void NCMSetAudioModel(int audioModel) {
        keep("audioModel", audioModel);
        if (audioModel >= 0) call(mClient.ref, "onAudioModeChangeNative", p(int.class, audioModel));
    }

    @Implementation
    protected void NCMRtcSetAudioVolumeCallback(boolean start, int timeMs) {
        Client self = mClient;
        synchronized (LOCK) {
            self.volumeTask = every(self.volumeTask, start ? timeMs : 0, () -> {
                ArrayList<LVAudioVolume> list = new ArrayList<>();
                synchronized (LOCK) {
                    for (Client m : self.room == null ? Collections.singletonList(self) : sRooms.get(self.room)) {
                        Integer level = m.uid == null ? null : sLevels.get(m.uid);
                        if (level != null) list.add(new LVAudioVolume(m.uid, level));
                    }
                }
                if (!list.isEmpty()) call(self.ref, "onAudioVolumeNative", p(Object.class, list));
            });
        }
    }

    @Implementation
    protected void NCMRtcSetPublishQualityMonitorCycle(int cycleSec) {
        Client self = mClient;
        keep("publishQualityCycle", cycleSec);
        synchronized (LOCK) {
            self.pubFrames = 0;
            self.pubBytes = 0;
            self.pubTask = every(self.pubTask, cycleSec * 1000L, () -> {
                LVVideoStatistic st;
                synchronized (LOCK) {
                    if (!self.publishing) return;
                    st = new LVVideoStatistic(self.pubFrames / cycleSec, (int) (self.pubBytes * 8 / cycleSec), self.lastW, self.lastH);
                    self.pubFrames = 0;
                    self.pubBytes = 0;
                }
                call(self.ref, "onPublishQualityUpdateNative", p(Object.class, st));
            });
        }
    }

    @Implementation
    protected void NCMRtcSetPlayQualityMonitorCycle(int cycleSec) {
        Client self = mClient;
        keep("playQualityCycle", cycleSec);
        synchronized (LOCK) {
            self.played.clear();
            self.playTask = every(self.playTask, cycleSec * 1000L, () -> {
                List<Runnable> out = new ArrayList<>();
                synchronized (LOCK) {
                    for (String uid : self.playing) {
                        long[] st = self.played.computeIfAbsent(uid, k -> new long[4]);
                        LVVideoStatistic s = new LVVideoStatistic((int) (st[0] / cycleSec), (int) (st[1] * 8 / cycleSec), (int) st[2], (int) st[3]);
                        st[0] = 0;
                        st[1] = 0;
                        add(out, self.ref, "onPlayQualityUpdateNative", p(Object.class, s), p(String.class, uid));
                    }
                }
                fire(out);
            });
        }
    }

    /** Cancels old; runs task every periodMs (none if periodMs <= 0) on the daemon timer. Under LOCK. */
    private static ScheduledFuture<?> every(ScheduledFuture<?> old, long periodMs, Runnable task) {
        if (old != null) old.cancel(false);
        if (periodMs <= 0) return null;
        if (sTimer == null) {
            sTimer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "lv-engine-stub-timer");
                t.setDaemon(true);
                return t;
            });
        }
        return sTimer.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Logging.e(TAG, "periodic report failed", e);
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    @Implementation
    protected void NCMSetEdgeControllerCallback() {
        Object ref = mClient.ref;
        new Thread(() -> {
            int rtt = probeRtt();
            log(INFO, "edge probe rtt " + rtt + " ms");
            call(ref, "onNetworkProbeContentNative", p(Object.class, new LVNetworkProbeContent(rtt)));
        }, "lv-engine-stub-probe").start();
    }

    /** Times a connect and a one-byte round trip over loopback, in ms; -1 on failure. */
    private static int probeRtt() {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            long t0 = System.nanoTime();
            try (Socket a = new Socket(server.getInetAddress(), server.getLocalPort()); Socket b = server.accept()) {
                a.getOutputStream().write(1);
                b.getOutputStream().write(b.getInputStream().read());
                a.getInputStream().read();
            }
            return (int) ((System.nanoTime() - t0) / 1_000_000);
        } catch (IOException e) {
            Logging.e(TAG, "edge probe failed", e);
            return -1;
        }
    }

    private static ClassParameter<?> p(Class<?> type, Object value) {
        return ClassParameter.from(type, value);
    }

    private static void add(List<Runnable> out, Object ref, String method, ClassParameter<?>... args) {
        out.add(() -> call(ref, method, args));
    }

    private static void fire(List<Runnable> out) {
        for (Runnable r : out) r.run();
    }

    /** Calls LVJNIBridge's private static callback as native code would; never under LOCK. */
    private static void call(Object ref, String method, ClassParameter<?>... args) {
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
        all[0] = p(Object.class, ref);
        System.arraycopy(args, 0, all, 1, args.length);
        try {
            ReflectionHelpers.callStaticMethod(LVJNIBridge.class, method, all);
        } catch (RuntimeException e) {
            Logging.e(TAG, method + " failed", e);
        }
    }

    private static void keep(String key, Object value) {
        if (value == null) sKept.remove(key);
        else sKept.put(key, value);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void closeQuietly(FileOutputStream f) {
        try {
            if (f != null) f.close();
        } catch (IOException e) {
            Logging.e(TAG, "close failed", e);
        }
    }

    /** The engine's own log, dir/linkv_yyyyMMdd.log; lines under the kept level are dropped. */
    private static synchronized void log(int severity, String msg) {
        Logging.d(TAG, msg);
        Object dir = sKept.get("logDir");
        Object level = sKept.get("logLevel");
        if (dir == null || (level instanceof Integer && (Integer) level > severity)) return;
        Date now = new Date();
        File file = new File((String) dir, "linkv_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n");
        } catch (IOException e) {
            Logging.e(TAG, "log write failed", e);
        }
    }
}

/*
 * Robolectric tests that drive the engine's audio paths: routing from headset, Bluetooth and
 * phone-state broadcasts, mute and mic state, 3A modes, sound levels, external input, record
 * callbacks, file recording and quality statistics. Each test reaches the licensed state through
 * the base class and runs the main looper so the delivered work happens. It then checks values
 * kept by ShadowLVJNIBridge, the recorded callback events or a second user's Peer.
 */
package com.lanvitor.rtc;

import static android.telephony.TelephonyManager.*;
import static com.lanvitor.rtc.LVConstants.Audio3AMode.*;
import static com.lanvitor.rtc.stubs.ShadowLVJNIBridge.kept;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.media.AudioManager;

import com.lanvitor.rtc.LVConstants.AudioRecordType;
import com.lanvitor.rtc.LVConstants.LVRecordType;
import com.lanvitor.rtc.entity.*;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AudioJobsTest extends EngineTestBase {
    /**
     * Builds the given number of 16-bit little-endian samples, all equal to v, so the array is 2 ×
     * samples bytes long: pcm(160, 1000) is 320 bytes.
     */
    private static byte[] pcm(int samples, int v) {
        ByteBuffer b = ByteBuffer.allocate(2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) b.putShort((short) v);
        return b.array();
    }

    private static byte[] filled(int v) {
        // 384 bytes is one 16×16 frame at 1.5 bytes per pixel (256 + 128), which is the size that
        // frame sends.
        byte[] b = new byte[384];
        Arrays.fill(b, (byte) v);
        return b;
    }

    private void broadcast(String action, String key, int v) {
        context.sendBroadcast(new Intent(action).putExtra(key, v));
        // Idling the main looper lets the registered receivers handle the intent before the caller
        // asserts anything.
        idleMain();
    }

    private void call(int state) {
        // The call state is set on the TelephonyManager shadow before the broadcast, so a receiver
        // that queries TelephonyManager reads the same state as the intent extra.
        shadowOf(context.getSystemService(android.telephony.TelephonyManager.class)).setCallState(state);
        broadcast(ACTION_PHONE_STATE_CHANGED, EXTRA_STATE, state);
    }

    private List<String> all(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    private void pause(long ms) {
        // Waits on real time while await keeps pumping the main looper, so posted work still runs.
        // Because await gives up after 5 s, a pause of 5000 ms or more fails.
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    private void enter(String uid) {
        // Clears earlier events so awaitEvent can match only this login. Unlike login, it does no
        // auth step and records only the result code.
        events.clear();
        engine.loginRoom("r", uid, true, false, (c, u) -> events.add("login:" + c));
        awaitEvent("login:0");
    }

    private void frame(int v, int type) {
        // type is passed through unchanged; qualityMonitors uses 1 for a frame that must not be
        // counted.
        engine.sendVideoFrame(ByteBuffer.wrap(filled(v)), 16, 16, 0, type, 0, "");
    }

    /** Speakerphone, wired/Bluetooth headset routing, audio model -> AudioManager mode. */
    @Test
    public void audioRouting() {
        login("r", "u1");
        AudioManager am = context.getSystemService(AudioManager.class);
        engine.enableSpeakerphone(true);
        assertTrue(engine.isSpeakerphoneOn());
        // Plugging a wired headset in (state 1) turns the speaker off, and unplugging it (state 0)
        // turns the speaker back on.
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        assertFalse(engine.isSpeakerphoneOn());
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 0);
        assertTrue(engine.isSpeakerphoneOn());
        String bt = BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED;
        broadcast(bt, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED);
        assertFalse(engine.isSpeakerphoneOn());
        // A Bluetooth headset that is still connecting already keeps the speaker off.
        broadcast(bt, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTING);
        assertFalse(engine.isSpeakerphoneOn());
        broadcast(bt, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
        assertTrue(engine.isSpeakerphoneOn());
        engine.setAudioModel(AudioManager.MODE_IN_COMMUNICATION);
        idleMain();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // Mode 9 lies outside the accepted range: the bridge still keeps it, but the system mode
        // stays MODE_IN_COMMUNICATION.
        engine.setAudioModel(9);
        idleMain();
        assertEquals(9, kept("audioModel"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        engine.logoutRoom(null);
        // After logout, the plug broadcast no longer switches the speaker.
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        assertTrue(engine.isSpeakerphoneOn());
    }

    /** enableMic mutes output; ringing/off-hook mute, idle restores the user's choice. */
    @Test
    public void phoneCallsAndMic() {
        authAndStepBehindLicence();
        // A call that rings before any room is entered leaves outputMute unset.
        call(CALL_STATE_RINGING);
        assertNull(kept("outputMute"));
        enter("u1");
        engine.enableMic(false);
        assertEquals(true, kept("outputMute"));
        // With the mic off, ringing and then idle keep the output muted, because muting was the
        // user's choice.
        call(CALL_STATE_RINGING);
        call(CALL_STATE_IDLE);
        assertEquals(true, kept("outputMute"));
        engine.enableMic(true);
        assertEquals(false, kept("outputMute"));
        // Off-hook mutes the output, and idle then returns to the unmuted state chosen by
        // enableMic(true).
        call(CALL_STATE_OFFHOOK);
        assertEquals(true, kept("outputMute"));
        call(CALL_STATE_IDLE);
        assertEquals(false, kept("outputMute"));
        call(CALL_STATE_RINGING);
        assertEquals(true, kept("outputMute"));
    }

    /** AEC/NS modes, recording volume, auto-synced mic state, muted remote audio. */
    @Test
    public void audioProcessing() {
        // Both calls refuse with -1 before login.
        assertEquals(-1, engine.adjustRecordingSignalVolume(80));
        assertEquals(-1, engine.autoSyncMicrophoneState(true));
        login("r", "u1");
        engine.setAecMode(HARDWARE);
        // HARDWARE AEC is kept as 0. Enabling software AEC switches it to 1, and software NS stays
        // at 1 until enableSoftwareNS(false) makes it 0.
        assertEquals(0, kept("aecMode"));
        engine.enableSoftwareAec(true);
        engine.setNsMode(SOFTWARE);
        assertEquals(1, kept("aecMode"));
        assertEquals(1, kept("nsMode"));
        engine.enableSoftwareNS(false);
        assertEquals(0, kept("nsMode"));
        assertEquals(0, engine.adjustRecordingSignalVolume(80));
        assertEquals(80, kept("recordingVolume"));
        Peer p = peer("r", "p");
        engine.enableMic(false);
        // Without auto-sync the peer sees no mic change; after autoSyncMicrophoneState(true), the
        // next enableMic reaches the peer.
        assertFalse(p.has("mic:"));
        assertEquals(0, engine.autoSyncMicrophoneState(true));
        engine.enableMic(true);
        assertTrue(p.has("mic:u1:true"));
        engine.startPlayingStream("p");
        assertEquals(0, engine.muteRemoteAudioStream("p", true));
        // While the stream is muted, audio pushed by the peer raises no firstAudio event; after
        // unmuting, the next buffer raises it.
        p.bridge.pushExternalAudioBuffer(pcm(160, 1000));
        assertFalse(hasEvent("firstAudio"));
        engine.muteRemoteAudioStream("p", false);
        p.bridge.pushExternalAudioBuffer(pcm(160, 1000));
        assertTrue(hasEvent("firstAudio:p"));
    }

    /** Sound level monitor reports levels of the pushed PCM; getSoundLevelByUserId; stop. */
    @Test
    public void soundLevelMonitor() {
        login("r", "u1");
        Peer p = peer("r", "p");
        engine.sendAudioFrame(pcm(480, 16384));
        p.bridge.pushExternalAudioBuffer(pcm(480, -8192));
        // Levels are the magnitude as a percent of 16-bit full scale: 16384/32768 gives 50 and
        // -8192 gives 25.
        assertEquals(50, engine.getSoundLevelByUserId("u1"));
        assertEquals(25, engine.getSoundLevelByUserId("p"));
        engine.startSoundLevelMonitor(20);
        awaitEvent("volume:");
        // The first monitor report lists the local user before the peer.
        assertEquals("volume:" + Arrays.asList(new LVAudioVolume("u1", 50), new LVAudioVolume("p", 25)), all("volume:").get(0));
        engine.stopSoundLevelMonitor();
        // The first pause lets reports already under way arrive before the clear; during the
        // second pause no report may arrive.
        pause(100);
        events.clear();
        pause(200);
        assertEquals(List.of(), all("volume:"));
    }

    /** External audio config goes into the enter params; sendAudioFrame reaches a player. */
    @Test
    public void externalAudio() {
        authAndStepBehindLicence();
        LVExternalAudioConfig cfg = new LVExternalAudioConfig();
        cfg.sampleRate = 16000;
        cfg.channels = 2;
        engine.setExternalAudioConfig(cfg);
        enter("u0");
        // The config set earlier is left out of the enter parameters until external input is
        // enabled. After that, the very same object is passed.
        assertNull(((Map<?, ?>) kept("enterRoom:u0")).get("externalAudioConfig"));
        engine.enableExternalAudioInput(true);
        enter("u1");
        assertSame(cfg, ((Map<?, ?>) kept("enterRoom:u1")).get("externalAudioConfig"));
        Peer p = peer("r", "p");
        p.bridge.startPlayingStream("u1");
        assertEquals(0, engine.sendAudioFrame(pcm(160, 1000)));
        assertTrue(p.has("firstAudio:u1"));
    }

    /** Record config + flag -> onAudioMixStream with the pushed PCM cut to the config. */
    @Test
    public void audioRecord() {
        login("r", "u1");
        LVAudioRecordConfig rc = new LVAudioRecordConfig();
        rc.samplerate = 16000;
        rc.samplesPerCall = 160;
        engine.setAudioRecordConfig(rc);
        // With no type given, the flag produces no mix callbacks.
        engine.setAudioRecordFlag();
        engine.sendAudioFrame(pcm(400, 1000));
        assertEquals(List.of(), all("audioMix:"));
        engine.setAudioRecordFlag(AudioRecordType.LOCAL);
        engine.sendAudioFrame(pcm(400, 1000));
        engine.sendAudioFrame(pcm(400, 1000));
        // Only the two frames sent after LOCAL count: 2 × 800 = 1600 bytes, cut into 160-sample
        // chunks of 320 bytes, give five identical callbacks.
        assertEquals(Collections.nCopies(5, "audioMix:320:320:16000:1:160:LOCAL"), all("audioMix:"));
    }

    /** startRecorder/stopRecorder write the user's frames to the file; -1 before a bridge. */
    @Test
    public void recorder() throws Exception {
        File f = new File(context.getCacheDir(), "rec.yuv");
        // Without a logged-in bridge, both calls return -1.
        assertEquals(-1, engine.startRecorder("u1", f.getPath(), LVRecordType.VIDEO_ONLY));
        assertEquals(-1, engine.stopRecorder("u1"));
        login("r", "u1");
        engine.startPublishing();
        awaitEvent("publishState:0");
        assertEquals(0, engine.startRecorder("u1", f.getPath(), LVRecordType.VIDEO_ONLY));
        frame(1, 0);
        frame(2, 0);
        assertEquals(0, engine.stopRecorder("u1"));
        frame(3, 0);
        // The recorder is already stopped, so frame 3 is not written and a second stop returns -1.
        assertEquals(-1, engine.stopRecorder("u1"));
        // The expected file holds frame 1's 384 bytes followed by frame 2's, 768 bytes in all.
        byte[] want = Arrays.copyOf(filled(1), 768);
        System.arraycopy(filled(2), 0, want, 384, 384);
        assertArrayEquals(want, Files.readAllBytes(f.toPath()));
    }

    /** Publish/play quality statistics counted from the frames that passed. */
    @Test
    public void qualityMonitors() {
        login("r", "u1");
        Peer p = peer("r", "p");
        p.bridge.setAVConfig(new LVAVConfig());
        p.bridge.startPublishing();
        engine.startPublishing();
        awaitEvent("publishState:0");
        assertTrue(engine.startPlayingStream("p"));
        engine.setPublishQualityMonitorCycle(1);
        engine.setPlayQualityMonitorCycle(1);
        // The three type-0 frames count toward publish quality; the type-1 frame does not.
        for (int i = 0; i < 3; i++) frame(i, 0);
        frame(9, 1);
        for (int i = 0; i < 2; i++) p.bridge.onCaptureFrame(ByteBuffer.wrap(filled(i)), 16, 16, 0, 0, 0, "");
        awaitEvent("publishQuality:");
        awaitEvent("playQuality:");
        // Three frames of 384 bytes give 3 × 384 × 8 = 9216 bits; the peer's two frames give 6144
        // bits.
        assertEquals("publishQuality:" + new LVVideoStatistic(3, 3 * 384 * 8, 16, 16), all("publishQuality:").get(0));
        assertEquals("playQuality:p:" + new LVVideoStatistic(2, 2 * 384 * 8, 16, 16), all("playQuality:").get(0));
    }
}

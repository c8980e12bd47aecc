package com.lanvitor.rtc.internal.audiomixing;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import org.robolectric.RuntimeEnvironment;
import com.lanvitor.rtc.LVConstants.LVAudioMixingMode;
import com.lanvitor.rtc.stubs.ShadowLVJNIBridge;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LVAudioDecoderScratchTest {
    static final String MIME = "audio/mp4a-latm";
    static final int N = 48000; // 0.5 s mono 16-bit 48 kHz
    LVAudioDecoder dec;
    final List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch finished = new CountDownLatch(1);
    volatile String cbThread;

    static long bytes() { Object b = ShadowLVJNIBridge.kept("mixingBytes"); return b == null ? 0 : (Long) b; }
    static String kept() { return ShadowLVJNIBridge.kept("mixing") + " " + ShadowLVJNIBridge.kept("mixingMode") + " " + ShadowLVJNIBridge.kept("mixingChannels") + " " + ShadowLVJNIBridge.kept("mixingSampleRate"); }

    @Before public void setUp() {
        ShadowLVJNIBridge.reset();
        MediaFormat f = MediaFormat.createAudioFormat(MIME, 48000, 1);
        f.setLong(MediaFormat.KEY_DURATION, 500_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/song.m4a"), f, new byte[N]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("content://media/song"), null), f, new byte[N]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/video.mp4"), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[100]);
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        Context ctx = RuntimeEnvironment.getApplication();
        dec = new LVAudioDecoder(ctx, new LVJNIBridge(ctx, 1, null));
        dec.setDecoderCallback(new IAudioDecoderCallback() {
            public void audioMixerCurrentPlayingTime(int msec) { progress.add(msec); cbThread = Thread.currentThread().getName(); }
            public void audioMixerPlayerDidFinished() { finished.countDown(); }
        });
    }

    @Test public void playsTwiceThenFinishes() throws Exception {
        long t0 = System.nanoTime();
        assertEquals(0, dec.startAudioMixing("/sdcard/song.m4a", LVAudioMixingMode.SEND_AND_PLAYOUT, 2));
        assertEquals(500, dec.getAudioMixingTotalLength());
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        long ms = (System.nanoTime() - t0) / 1_000_000;
        System.out.println("two loops took " + ms + " ms, progress " + progress.size() + " last " + progress.get(progress.size() - 1) + " max " + Collections.max(progress) + " kept " + kept() + " cb thread " + cbThread);
        assertEquals(2L * N, bytes());
        assertEquals("false 1 1 48000", kept());
        assertEquals(500, (int) progress.get(progress.size() - 1));
        assertTrue("paced", ms >= 750);
        assertEquals(0, dec.getAudioMixingTotalLength());
        assertEquals(0, dec.stopAudioMixing());
        assertEquals(2L * N, bytes());
    }

    @Test public void loopZeroPlaysOnce() throws Exception {
        assertEquals(0, dec.startAudioMixing(Uri.parse("content://media/song"), LVAudioMixingMode.REPLACE_MIC, 0));
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals((long) N, bytes());
        System.out.println("uri kept " + kept() + " bytes " + bytes());
    }

    @Test public void errors() {
        assertEquals(-1, dec.startAudioMixing("/sdcard/missing.mp3", LVAudioMixingMode.REPLACE_MIC, 1));
        assertEquals(-1, dec.startAudioMixing("/sdcard/video.mp4", LVAudioMixingMode.REPLACE_MIC, 1));
        assertEquals(-1, dec.pauseAudioMixing());
        assertEquals(-1, dec.resumeAudioMixing());
        assertEquals(-1, dec.setAudioMixingPosition(10));
        assertEquals(0, dec.stopAudioMixing());
        assertEquals(100, dec.getAudioMixingVolume());
        assertEquals(-1, dec.adjustAudioMixingVolume(101));
        assertEquals(-1, dec.adjustAudioMixingVolume(-1));
        assertEquals(100, dec.getAudioMixingVolume());
        assertEquals(0, dec.adjustAudioMixingVolume(30));
        assertEquals(30, dec.getAudioMixingVolume());
        assertNull(ShadowLVJNIBridge.kept("mixing"));
    }

    @Test public void pauseResumeSeekStopForever() throws Exception {
        dec.adjustAudioMixingVolume(40);
        assertEquals(0, dec.startAudioMixing("/sdcard/song.m4a", LVAudioMixingMode.REPLACE_MIC, -1));
        Thread.sleep(300);
        assertEquals(0, dec.pauseAudioMixing());
        Thread.sleep(50);
        long b = bytes();
        long pos = dec.getAudioMixingCurrentPosition();
        Thread.sleep(400);
        assertEquals(b, bytes());
        assertEquals(0, dec.setAudioMixingPosition(80));
        Thread.sleep(50);
        System.out.println("paused at " + pos + " after seek " + dec.getAudioMixingCurrentPosition() + " bytes " + b);
        assertEquals(400, dec.getAudioMixingCurrentPosition());
        assertEquals(b, bytes());
        assertEquals(0, dec.resumeAudioMixing());
        Thread.sleep(1500);
        assertTrue(bytes() > b + N);
        assertEquals(true, ShadowLVJNIBridge.kept("mixing"));
        assertEquals(1, finished.getCount());
        assertEquals(0, dec.stopAudioMixing());
        long after = bytes();
        Thread.sleep(200);
        assertEquals(after, bytes());
        assertEquals(-1, dec.pauseAudioMixing());
        assertEquals(0, dec.getAudioMixingCurrentPosition());
        assertEquals(1, finished.getCount());
        System.out.println("forever kept " + kept() + " bytes " + after + " progress tail " + progress.subList(Math.max(0, progress.size() - 5), progress.size()));
        assertEquals("false 0 1 48000", kept());
    }

    @Test public void stopInsideCallbackAndRestartInsideFinish() throws Exception {
        CountDownLatch second = new CountDownLatch(1);
        dec.setDecoderCallback(new IAudioDecoderCallback() {
            int n;
            public void audioMixerCurrentPlayingTime(int msec) { if (++n == 3) dec.stopAudioMixing(); }
            public void audioMixerPlayerDidFinished() { }
        });
        dec.startAudioMixing("/sdcard/song.m4a", LVAudioMixingMode.REPLACE_MIC, -1);
        Thread.sleep(300);
        System.out.println("self-stop bytes " + bytes() + " kept " + kept());
        assertEquals(3 * 4096, bytes());
        final int[] starts = {0};
        dec.setDecoderCallback(new IAudioDecoderCallback() {
            public void audioMixerCurrentPlayingTime(int msec) { }
            public void audioMixerPlayerDidFinished() {
                if (starts[0]++ == 0) dec.startAudioMixing("/sdcard/song.m4a", LVAudioMixingMode.REPLACE_MIC, 1); else second.countDown();
            }
        });
        dec.startAudioMixing("/sdcard/song.m4a", LVAudioMixingMode.REPLACE_MIC, 1);
        assertTrue(second.await(5, TimeUnit.SECONDS));
        System.out.println("restart kept " + kept());
    }
}

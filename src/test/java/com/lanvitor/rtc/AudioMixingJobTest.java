/*
 * Tests music mixing through a shadowed media extractor and a pass-through decoder, playing the
 * same fake track from a file path and from a content Uri. The checks cover the values the bridge
 * keeps (mode, channels, sample rate, bytes fed), the progress and finish callbacks, pause, seek,
 * resume and loop counts. They also cover the argument range checks.
 */
package com.lanvitor.rtc;

import static com.lanvitor.rtc.LVConstants.LVAudioMixingMode.*;
import static com.lanvitor.rtc.stubs.ShadowLVJNIBridge.kept;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaCodec.addDecoder;
import static org.robolectric.shadows.ShadowMediaExtractor.addTrack;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaFormat;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import java.util.Arrays;

public class AudioMixingJobTest extends EngineTestBase {
    static final String P = "/music.m4a";
    final Uri uri = Uri.parse("content://media/music/1");

    @Before
    public void track() {
        // The track is 8000 Hz mono, 250,000 µs (250 ms) long, with 4000 bytes all set to 0x7f.
        // The decoder copies each input buffer straight to its output, so every pass feeds exactly
        // those 4000 bytes.
        MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
        f.setLong(MediaFormat.KEY_DURATION, 250_000);
        byte[] pcm = new byte[4000];
        Arrays.fill(pcm, (byte) 0x7f);
        addTrack(toDataSource(P), f, pcm);
        // Registered for both the path and the Uri, so either startAudioMixing overload finds the
        // track.
        addTrack(toDataSource(context, uri), f, pcm);
        addDecoder("audio/mp4a-latm", new CodecConfig(1000, 1000, (in, out) -> out.put(in)));
    }

    /**
     * Total PCM bytes the bridge has been fed for mixing.
     */
    long bytes() { return (Long) kept("mixingBytes"); }

    long pos() { return engine.getAudioMixingCurrentPosition(); }

    /** Music mixing from a path and a Uri, its PCM and volume reach the engine. */
    @Test
    public void mixesMusic() {
        login("r", "u");
        assertEquals(0, engine.adjustAudioMixingVolume(50));
        assertEquals(0, engine.startAudioMixing(P, REPLACE_MIC, 1));
        // The total length is reported in ms: 250,000 µs becomes 250.
        assertEquals(250, engine.getAudioMixingTotalLength());
        assertEquals(asList(0, 1, 8000), asList(kept("mixingMode"), kept("mixingChannels"), kept("mixingSampleRate")));
        awaitEvent("mixFinish");
        assertTrue(hasEvent("mixProgress:250"));
        // With a loop count of 1 the track plays once, so exactly 4000 bytes were fed and mixing
        // is off again.
        assertEquals(asList(false, 4000L, 50), asList(kept("mixing"), bytes(), engine.getSoundLevelByUserId("u")));
        assertEquals(0, engine.startAudioMixing(uri, SEND_AND_PLAYOUT, -1));
        assertEquals(asList(true, 1), asList(kept("mixing"), kept("mixingMode")));
        await(() -> bytes() > 0);
        assertEquals(0, engine.pauseAudioMixing());
        // Seeking to 40% of 250 ms while paused puts the position at 100.
        assertEquals(0, engine.setAudioMixingPosition(40));
        await(() -> pos() == 100);
        assertEquals(0, engine.resumeAudioMixing());
        await(() -> pos() > 100);
        engine.setAudioMixingMode(REPLACE_MIC);
        assertEquals(0, kept("mixingMode"));
        assertEquals(0, engine.stopAudioMixing());
        assertEquals(false, kept("mixing"));
        // The boolean overload maps true to mode 0 and false to mode 1.
        assertEquals(0, engine.startAudioMixing(uri, true, 1));
        assertEquals(0, kept("mixingMode"));
        assertEquals(0, engine.startAudioMixing(P, false, 1));
        assertEquals(1, kept("mixingMode"));
        // A path with no registered track fails to start and returns -1.
        assertEquals(-1, engine.startAudioMixing("/none.mp3", REPLACE_MIC, 1));
    }

    /** Music mixing rules: volume bounds, nothing mixing, loop count, seek by percent. */
    @Test
    public void decoderRules() {
        authAndStepBehindLicence();
        // 0 is accepted, and the rejected values 101 and -1 leave the volume at 0; 100 is accepted
        // as well.
        assertEquals(asList(0, -1, -1, 0), asList(engine.adjustAudioMixingVolume(0), engine.adjustAudioMixingVolume(101),
                engine.adjustAudioMixingVolume(-1), engine.getAudioMixingVolume()));
        assertEquals(0, engine.adjustAudioMixingVolume(100));
        // With nothing mixing, pause, resume and seek refuse with -1, but stop still returns 0.
        assertEquals(asList(-1, -1, -1, 0), asList(engine.pauseAudioMixing(), engine.resumeAudioMixing(),
                engine.setAudioMixingPosition(50), engine.stopAudioMixing()));
        for (int n : new int[] {0, 3}) {
            events.clear();
            assertEquals(0, engine.startAudioMixing(P, SEND_AND_PLAYOUT, n));
            awaitEvent("mixFinish");
            // A count of 0 plays once, like 1, while 3 plays three times, feeding 12000 bytes.
            assertEquals(4000L * Math.max(n, 1), bytes());
        }
        events.clear();
        engine.startAudioMixing(P, SEND_AND_PLAYOUT, -2);
        // More than 8000 bytes means playback has gone past its second pass, so -2 keeps looping.
        await(() -> bytes() > 8000);
        engine.pauseAudioMixing();
        assertEquals(asList(-1, -1, 0), asList(engine.setAudioMixingPosition(101), engine.setAudioMixingPosition(-1),
                engine.setAudioMixingPosition(100)));
        // Seeking to 100% moves the position to the end, 250 ms.
        await(() -> pos() == 250);
        assertEquals(0, engine.stopAudioMixing());
        // An explicit stop raises no finish callback and resets the position to 0.
        assertEquals(asList(false, 0L), asList(hasEvent("mixFinish"), pos()));
        // unInitSDK without a logout stops the music before the bridge goes
        assertEquals(0, engine.startAudioMixing(P, SEND_AND_PLAYOUT, -2));
        engine.unInitSDK();
        assertEquals(false, kept("mixing"));
    }
}

/*
 * Plays a music file into the native mixer. start opens a Session thread that owns a
 * MediaExtractor and MediaCodec, decodes to PCM and hands each buffer to the bridge with the
 * current volume. It throttles itself to stay no more than LEAD_MS ahead of real time. Other
 * threads change mSession, mPaused and mSeekUs under this object's monitor and call notifyAll; the
 * session checks them at the top of each pass and waits on the same monitor. A session ends either
 * when stopAudioMixing clears mSession, making the thread exit quietly, or when its loops run out,
 * in which case the thread clears mSession, stops native mixing and reports
 * audioMixerPlayerDidFinished.
 */
package com.lanvitor.rtc.internal.audiomixing;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.lanvitor.rtc.LVConstants.LVAudioMixingMode;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.Logging;

import java.io.IOException;
import java.nio.ByteBuffer;

/** 伴奏：在自己的线程上解码成 PCM，按实时速度交给 native 混音。 */
public class LVAudioDecoder implements IAudioDecoder {
    private static final String TAG = "LVAudioDecoder";
    /**
     * Each codec dequeue blocks at most 10 ms, so the loop keeps returning to check the stop,
     * pause and seek state.
     */
    private static final long TIMEOUT_US = 10_000;
    private static final long LEAD_MS = 200; // PCM 最多提前交给 native 的时长

    private final Context mContext;
    private final LVJNIBridge mBridge;
    private volatile IAudioDecoderCallback mCallback;
    /**
     * Read by the session thread in every handOn, so a change applies from the next decoded
     * buffer.
     */
    private volatile int mVolume = 100;
    /**
     * Ordinal of the current mode; the session passes it to native whenever it reinitialises the
     * mixing cache.
     */
    private volatile int mMode;
    // 以下 guarded by this；解码线程在 this 上等待暂停 / seek / 停止
    private volatile Session mSession;
    private boolean mPaused;
    /**
     * -1 means no pending seek; any value of 0 or more is a target in microseconds that the
     * session loop consumes once.
     */
    private long mSeekUs = -1;

    public LVAudioDecoder(Context context, LVJNIBridge bridge) {
        mContext = context;
        mBridge = bridge;
    }

    public void setDecoderCallback(IAudioDecoderCallback callback) {
        mCallback = callback;
    }

    @Override
    public int startAudioMixing(Uri uri, LVAudioMixingMode mode, int loopCount) {
        return start(uri, mode, loopCount);
    }

    @Override
    public int startAudioMixing(String path, LVAudioMixingMode mode, int loopCount) {
        return start(path, mode, loopCount);
    }

    /** @param source 文件路径或 Uri；loopCount < 0 无限循环，0 或 1 播一遍 */
    private int start(Object source, LVAudioMixingMode mode, int loopCount) {
        // Joins any running session before opening a new one, so two sessions never feed native at
        // once.
        stopAudioMixing();
        // Set before open because open calls setFormat, which passes mMode to native when
        // initialising the cache.
        mMode = mode.ordinal();
        Session session = new Session(source, loopCount);
        try {
            // Opening runs on the caller's thread, so a missing file or a track with no audio
            // returns -1 synchronously instead of failing on the session thread.
            session.open();
        } catch (Exception e) {
            Logging.e(TAG, "cannot decode " + source, e);
            // The thread was never started, so the caller's thread frees the codec and extractor
            // itself.
            session.release();
            return -1;
        }
        mBridge.setAudioMixingMode(mMode);
        // All three fields change together under the lock, so the new thread sees no pause or seek
        // left over from the previous session.
        synchronized (this) {
            mSession = session;
            mPaused = false;
            mSeekUs = -1;
        }
        // Started only after mSession is published, because the thread exits at once when mSession
        // is not itself.
        session.start();
        return 0;
    }

    @Override
    public void setAudioMixingMode(LVAudioMixingMode mode) {
        mMode = mode.ordinal();
        // Applies to native at once; mMode also feeds the next cache reinitialisation on a format
        // change.
        mBridge.setAudioMixingMode(mMode);
    }

    @Override
    public int getAudioMixingVolume() {
        return mVolume;
    }

    @Override
    public int adjustAudioMixingVolume(int volume) {
        // Out-of-range values return -1 and keep the old volume instead of being clamped.
        if (volume < 0 || volume > 100) {
            return -1;
        }
        mVolume = volume;
        return 0;
    }

    @Override
    public long getAudioMixingTotalLength() {
        Session session = mSession;
        // Microseconds to milliseconds; 0 when nothing is playing or the container declared no
        // duration.
        return session == null ? 0 : session.mDurationUs / 1000;
    }

    @Override
    public long getAudioMixingCurrentPosition() {
        Session session = mSession;
        // Written by the session thread; volatile, so this read sees a whole long value.
        return session == null ? 0 : session.mPositionUs / 1000;
    }

    @Override
    public int stopAudioMixing() {
        Session session;
        // Clearing mSession and waking the monitor under the lock makes the session exit whether
        // it is waiting paused, throttled or decoding.
        synchronized (this) {
            session = mSession;
            mSession = null;
            notifyAll();
        }
        // Returns 0 even when nothing was playing.
        if (session == null) {
            return 0;
        }
        // When stop runs inside a callback on the session thread, the thread finishes after the
        // callback returns: decode sees mSession != this and run returns without a second native
        // stop.
        if (Thread.currentThread() != session) { // 回调里调用 stop 时不能等自己
            try {
                session.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Reached only after the joined session released its codec and extractor; run skips its
        // own native stop for a stopped session, so native is stopped once.
        mBridge.stopAudioMixing();
        return 0;
    }

    @Override
    public int pauseAudioMixing() {
        return setPaused(true);
    }

    @Override
    public int resumeAudioMixing() {
        return setPaused(false);
    }

    /**
     * Returns -1 when nothing is playing; notifyAll wakes both the pause wait in decode and the
     * throttle wait in handOn.
     */
    private synchronized int setPaused(boolean paused) {
        if (mSession == null) {
            return -1;
        }
        mPaused = paused;
        notifyAll();
        return 0;
    }

    @Override
    public synchronized int setAudioMixingPosition(int percent) {
        if (mSession == null || percent < 0 || percent > 100) {
            return -1;
        }
        mSeekUs = mSession.mDurationUs * percent / 100;
        notifyAll();
        return 0;
    }

    /** 一次伴奏的解码线程，extractor / codec 只在本线程上用。 */
    private final class Session extends Thread {
        private final Object mSource;
        /**
         * Decremented at each end of stream; a negative count never changes, so such a track loops
         * without end.
         */
        private int mLoopsLeft;
        private MediaExtractor mExtractor;
        private MediaCodec mCodec;
        /**
         * True once the end-of-stream input buffer is queued; feeding stops until restart clears
         * it.
         */
        private boolean mInputDone;
        /**
         * Both start at 0, so the first setFormat always initialises the native cache.
         */
        private int mSampleRate;
        private int mChannels;
        private long mDurationUs;
        /**
         * Volatile because getAudioMixingCurrentPosition reads it from other threads.
         */
        private volatile long mPositionUs;
        private long mPlayedNs = System.nanoTime(); // native 播完已交出 PCM 的时刻

        Session(Object source, int loopCount) {
            super(TAG);
            mSource = source;
            mLoopsLeft = loopCount;
        }

        /**
         * Runs on the caller's thread before the thread starts: selects the track, reads its
         * duration, creates and starts a decoder for its MIME type, then initialises native from
         * the container's format, which the decoder's output format may later replace.
         */
        void open() throws IOException {
            MediaFormat format = openExtractor();
            mDurationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            mCodec.configure(format, null, null, 0);
            mCodec.start();
            setFormat(format);
        }

        /** 打开文件并选中第一条音轨；循环时也用它回到开头。 */
        private MediaFormat openExtractor() throws IOException {
            // Looping reopens the file through here, so the previous extractor is released first
            // to avoid keeping one per pass.
            if (mExtractor != null) {
                mExtractor.release();
            }
            mExtractor = new MediaExtractor();
            if (mSource instanceof Uri) {
                mExtractor.setDataSource(mContext, (Uri) mSource, null);
            } else {
                mExtractor.setDataSource((String) mSource);
            }
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // The first track whose MIME type starts with "audio/" wins; if none does, the
                // IOException below makes start return -1.
                if (mime != null && mime.startsWith("audio/")) {
                    mExtractor.selectTrack(i);
                    return format;
                }
            }
            throw new IOException("no audio track");
        }

        /**
         * The codec is null when open failed before creating it, so it is checked before release.
         */
        void release() {
            if (mCodec != null) {
                mCodec.release();
            }
            mExtractor.release();
        }

        @Override
        public void run() {
            try {
                decode();
            } catch (Exception e) {
                Logging.e(TAG, "decode failed", e);
            }
            release();
            synchronized (LVAudioDecoder.this) {
                // Checking and clearing mSession under the lock decides whether stopAudioMixing or
                // this thread owns the teardown, so the native stop and the finished callback
                // happen at most once.
                if (mSession != this) { // 已被 stopAudioMixing 停止
                    return;
                }
                mSession = null;
            }
            mBridge.stopAudioMixing();
            IAudioDecoderCallback callback = mCallback;
            if (callback != null) {
                callback.audioMixerPlayerDidFinished();
            }
        }

        /**
         * Each pass exits if replaced, waits while paused with no seek pending, applies a pending
         * seek, or else feeds one input buffer and drains at most one output buffer.
         */
        private void decode() throws IOException, InterruptedException {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                long seekUs;
                synchronized (LVAudioDecoder.this) {
                    if (mSession != this) {
                        return;
                    }
                    // A seek requested while paused is still applied, moving the position without
                    // resuming; the next pass waits again.
                    if (mPaused && mSeekUs < 0) {
                        // wait releases the lock; continue re-checks stop, pause and seek after
                        // every wakeup.
                        LVAudioDecoder.this.wait();
                        continue;
                    }
                    seekUs = mSeekUs;
                    mSeekUs = -1;
                }
                if (seekUs >= 0) {
                    // SEEK_TO_CLOSEST_SYNC jumps to a nearby sync sample; restart then flushes
                    // samples decoded before the seek and sets the reported position to the
                    // target.
                    mExtractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    restart(seekUs);
                    continue;
                }
                feedInput();
                int index = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    setFormat(mCodec.getOutputFormat());
                } else if (index >= 0) {
                    // Buffers with size 0, such as a bare end-of-stream buffer, carry no PCM.
                    if (info.size > 0) {
                        handOn(mCodec.getOutputBuffer(index), info.size);
                    }
                    // Released before the end-of-stream check, since handOn has already copied the
                    // data out.
                    mCodec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // loopCount 2: the first end of stream leaves 1 and plays again, the
                        // second leaves 0 and returns. 0 or 1 returns at the first end. A negative
                        // count fails the >= 0 test and is never decremented.
                        if (mLoopsLeft >= 0 && --mLoopsLeft <= 0) {
                            return;
                        }
                        // Reopening the file replaces seeking to zero; restart(0) then flushes the
                        // codec and resets input and position.
                        openExtractor();
                        restart(0);
                    }
                }
            }
        }

        private void feedInput() {
            // After end of stream is queued no input is requested until restart; -1 also results
            // when no input buffer frees up within TIMEOUT_US.
            int index = mInputDone ? -1 : mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return;
            }
            int size = mExtractor.readSampleData(mCodec.getInputBuffer(index), 0);
            // readSampleData returns a negative size at the end of the track.
            mInputDone = size < 0;
            if (mInputDone) {
                mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                // Queued with the extractor's sample time, and the extractor advances only after
                // the sample is handed to the codec.
                mCodec.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
                mExtractor.advance();
            }
        }

        private void restart(long positionUs) {
            // Flushing drops input and output queued before a seek or reopen, so old samples are
            // not heard after the jump.
            mCodec.flush();
            mInputDone = false;
            mPositionUs = positionUs;
        }

        /** 按 PCM 格式初始化 native 缓存；解码输出可能与文件声明的不同（如 HE-AAC）。 */
        private void setFormat(MediaFormat format) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Native is reinitialised only when rate or channel count actually changes from what
            // was last applied.
            if (rate != mSampleRate || channels != mChannels) {
                mSampleRate = rate;
                mChannels = channels;
                mBridge.initAudioMixingCache(null, channels, rate, mMode);
            }
        }

        private void handOn(ByteBuffer output, int size) throws InterruptedException {
            // Copies into a new direct buffer because the codec output is released right after
            // this returns.
            ByteBuffer pcm = ByteBuffer.allocateDirect(size);
            pcm.put(output).flip();
            mBridge.cacheAudioMixingData(pcm, mVolume);
            // Converts bytes to duration assuming 2 bytes per sample: 4096 bytes of stereo at
            // 44100 Hz gives 4096000000 / 176400 = 23219 us after integer division.
            long us = size * 1_000_000L / (2L * mChannels * mSampleRate);
            mPositionUs += us;
            IAudioDecoderCallback callback = mCallback;
            if (callback != null) {
                callback.audioMixerCurrentPlayingTime((int) (mPositionUs / 1000));
            }
            // 超前 LEAD_MS 以上就等，暂停 / seek / 停止会唤醒
            long now = System.nanoTime();
            // If native has already drained everything (mPlayedNs behind now, for example after a
            // pause), timing restarts from now instead of catching up. Example: mPlayedNs ends 250
            // ms ahead of now, so aheadMs is 50 and the thread waits 50 ms.
            mPlayedNs = Math.max(mPlayedNs, now) + us * 1000;
            long aheadMs = (mPlayedNs - now) / 1_000_000 - LEAD_MS;
            synchronized (LVAudioDecoder.this) {
                // Skips the wait when stop, pause or seek is already pending, because their
                // notifyAll may have fired before this lock was taken and would not wake it.
                if (aheadMs > 0 && mSession == this && !mPaused && mSeekUs < 0) {
                    LVAudioDecoder.this.wait(aheadMs);
                }
            }
        }
    }
}

package com.lanvitor.rtc.internal.audiomixing;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.Logging;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 伴奏解码：MediaExtractor + MediaCodec 在自己的线程上把音乐文件（路径或 content Uri）解成 16 位 PCM，
 * 按实时速度交给 native 混音（cacheAudioMixingData），并通过 IAudioDecoderCallback 报告进度和结束。
 * loopCount：小于 0 无限循环，0 或 1 播放一次，N 播放 N 次。
 */
public class LVAudioDecoder implements IAudioDecoder {
    private static final String TAG = "LVAudioDecoder";
    /** 文件打不开 / 没有音轨 / 当前没有伴奏 / 参数越界 */
    private static final int ERROR = -1;
    private static final long TIMEOUT_US = 10_000;
    /** PCM 最多比实际播放提前这么久交给 native */
    private static final long LEAD_US = 200_000;

    private final Context mContext;
    private final LVJNIBridge mBridge;
    private volatile IAudioDecoderCallback mCallback;
    private volatile int mVolume = 100;
    private volatile int mMode;
    private volatile Session mSession; // 换新或清空时持 this 锁

    public LVAudioDecoder(Context context, LVJNIBridge bridge) {
        mContext = context;
        mBridge = bridge;
    }

    public void setDecoderCallback(IAudioDecoderCallback callback) {
        mCallback = callback;
    }

    @Override
    public int startAudioMixing(Uri uri, LVConstants.LVAudioMixingMode mode, int loopCount) {
        return start(null, uri, mode, loopCount);
    }

    @Override
    public int startAudioMixing(String path, LVConstants.LVAudioMixingMode mode, int loopCount) {
        return start(path, null, mode, loopCount);
    }

    private int start(String path, Uri uri, LVConstants.LVAudioMixingMode mode, int loopCount) {
        stopAudioMixing();
        Session session = new Session(path, uri, loopCount);
        try {
            session.open();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Logging.e(TAG, "startAudioMixing: cannot decode " + (path != null ? path : uri), e);
            session.release();
            return ERROR;
        }
        mMode = mode.ordinal();
        mBridge.initAudioMixingCache(null, session.mChannels, session.mSampleRate, mMode);
        mBridge.setAudioMixingMode(mMode);
        synchronized (this) {
            mSession = session;
        }
        session.start();
        Logging.d(TAG, "startAudioMixing " + (path != null ? path : uri) + ", mode " + mode + ", loop " + loopCount);
        return 0;
    }

    @Override
    public void setAudioMixingMode(LVConstants.LVAudioMixingMode mode) {
        mMode = mode.ordinal();
        mBridge.setAudioMixingMode(mMode);
    }

    @Override
    public int getAudioMixingVolume() {
        return mVolume;
    }

    @Override
    public int adjustAudioMixingVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return ERROR;
        }
        mVolume = volume;
        return 0;
    }

    @Override
    public long getAudioMixingTotalLength() {
        Session session = mSession;
        return session == null ? 0 : session.mDurationUs / 1000;
    }

    @Override
    public long getAudioMixingCurrentPosition() {
        Session session = mSession;
        return session == null ? 0 : session.mPositionUs / 1000;
    }

    @Override
    public int stopAudioMixing() {
        Session session;
        synchronized (this) {
            session = mSession;
            mSession = null;
        }
        if (session == null) {
            return 0;
        }
        session.signal(() -> session.mRunning = false);
        if (Thread.currentThread() != session) { // 回调里调用 stop 时不能等自己
            try {
                session.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mBridge.stopAudioMixing();
        Logging.d(TAG, "stopAudioMixing");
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

    private int setPaused(boolean paused) {
        Session session = mSession;
        if (session == null) {
            return ERROR;
        }
        session.signal(() -> session.mPaused = paused);
        return 0;
    }

    @Override
    public int setAudioMixingPosition(int percent) {
        Session session = mSession;
        if (session == null || percent < 0 || percent > 100) {
            return ERROR;
        }
        session.signal(() -> session.mSeekUs = session.mDurationUs * percent / 100);
        return 0;
    }

    /** 一次伴奏：解码线程及其 extractor / codec，只在本线程上使用。 */
    private final class Session extends Thread {
        private final Object mLock = new Object();
        private final String mPath;
        private final Uri mUri;
        private int mLoopsLeft;
        private MediaExtractor mExtractor;
        private MediaCodec mCodec;
        private int mSampleRate;
        private int mChannels;
        private long mDurationUs;
        private volatile long mPositionUs;
        // guarded by mLock
        private boolean mRunning = true;
        private boolean mPaused;
        private long mSeekUs = -1;
        // 位置 = mBaseUs（开始/seek 的位置）+ 之后交出的 PCM；送数据的节奏从 mClockStartNs 起算
        private long mBaseUs;
        private long mPcmBytes;
        private long mClockStartNs;
        private long mClockBytes;

        Session(String path, Uri uri, int loopCount) {
            super("LVAudioDecoder");
            mPath = path;
            mUri = uri;
            mLoopsLeft = loopCount;
        }

        void open() throws IOException {
            MediaFormat format = openExtractor();
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            mDurationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            mCodec.configure(format, null, null, 0);
            mCodec.start();
        }

        /** (重新)打开文件并选中第一条音轨，返回其格式。循环时重新打开，从第一个 sample 开始。 */
        private MediaFormat openExtractor() throws IOException {
            if (mExtractor != null) {
                mExtractor.release();
            }
            mExtractor = new MediaExtractor();
            if (mPath != null) {
                mExtractor.setDataSource(mPath);
            } else {
                mExtractor.setDataSource(mContext, mUri, null);
            }
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    mExtractor.selectTrack(i);
                    return format;
                }
            }
            throw new IOException("no audio track");
        }

        void release() {
            if (mCodec != null) {
                mCodec.release();
            }
            mExtractor.release();
        }

        void signal(Runnable change) {
            synchronized (mLock) {
                change.run();
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            try {
                decode();
            } catch (IOException | IllegalStateException | IllegalArgumentException | InterruptedException e) {
                Logging.e(TAG, "audio mixing decode failed", e);
            }
            release();
            synchronized (LVAudioDecoder.this) {
                if (mSession != this) { // 已被 stopAudioMixing 停止
                    return;
                }
                mSession = null;
            }
            mBridge.stopAudioMixing();
            Logging.d(TAG, "audio mixing finished");
            IAudioDecoderCallback callback = mCallback;
            if (callback != null) {
                callback.audioMixerPlayerDidFinished();
            }
        }

        /** 返回于停止，或最后一遍播放结束。 */
        private void decode() throws IOException, InterruptedException {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            mClockStartNs = System.nanoTime();
            while (true) {
                long seekUs;
                synchronized (mLock) {
                    if (!mRunning) {
                        return;
                    }
                    if (mPaused && mSeekUs < 0) {
                        mLock.wait();
                        mClockStartNs = System.nanoTime(); // 暂停期间 native 已播完超前的部分
                        mClockBytes = 0;
                        continue;
                    }
                    seekUs = mSeekUs;
                    mSeekUs = -1;
                }
                if (seekUs >= 0) {
                    mExtractor.seekTo(seekUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    restart(seekUs);
                    inputDone = false;
                    continue;
                }
                if (!inputDone) {
                    inputDone = feedInput();
                }
                int index = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormat(mCodec.getOutputFormat());
                } else if (index >= 0) {
                    if (info.size > 0) {
                        handOn(mCodec.getOutputBuffer(index), info);
                    }
                    mCodec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (mLoopsLeft >= 0 && --mLoopsLeft <= 0) {
                            return;
                        }
                        openExtractor();
                        restart(0);
                        inputDone = false;
                    }
                }
            }
        }

        /** 返回 true 表示已送入 END_OF_STREAM。 */
        private boolean feedInput() {
            int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return false;
            }
            int size = mExtractor.readSampleData(mCodec.getInputBuffer(index), 0);
            if (size < 0) {
                mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            }
            mCodec.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
            mExtractor.advance();
            return false;
        }

        private void restart(long positionUs) {
            mCodec.flush();
            mBaseUs = positionUs;
            mPcmBytes = 0;
            mPositionUs = positionUs;
        }

        private long toUs(long bytes) {
            return bytes * 1_000_000L / (2L * mChannels * mSampleRate);
        }

        /** 解码器实际输出的格式可能与文件声明的不同（如 HE-AAC），此时按实际格式重设 native 缓存。 */
        private void onOutputFormat(MediaFormat format) {
            int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : mSampleRate;
            int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : mChannels;
            if (rate != mSampleRate || channels != mChannels) {
                mSampleRate = rate;
                mChannels = channels;
                mBridge.initAudioMixingCache(null, channels, rate, mMode);
            }
        }

        private void handOn(ByteBuffer output, MediaCodec.BufferInfo info) throws InterruptedException {
            output.position(info.offset).limit(info.offset + info.size);
            ByteBuffer pcm = ByteBuffer.allocateDirect(info.size).order(ByteOrder.nativeOrder());
            pcm.put(output).flip();
            mBridge.cacheAudioMixingData(pcm, mVolume);
            mPcmBytes += info.size;
            mPositionUs = mBaseUs + toUs(mPcmBytes);
            IAudioDecoderCallback callback = mCallback;
            if (callback != null) {
                callback.audioMixerCurrentPlayingTime((int) (mPositionUs / 1000));
            }
            // 按实时速度送数据：超前 LEAD_US 以上就等，暂停 / seek / 停止会唤醒
            mClockBytes += info.size;
            long aheadMs = (toUs(mClockBytes) - LEAD_US - (System.nanoTime() - mClockStartNs) / 1000) / 1000;
            if (aheadMs > 0) {
                synchronized (mLock) {
                    if (mRunning && !mPaused && mSeekUs < 0) {
                        mLock.wait(aheadMs);
                    }
                }
            }
        }
    }
}

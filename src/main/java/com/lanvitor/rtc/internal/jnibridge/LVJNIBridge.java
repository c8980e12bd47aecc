/*
 * Connects the Java layer to a native RTC library. A static block loads the library and runs
 * native init once per class load, and the constructor gives native code a weak reference to this
 * bridge along with the Android context. Public methods mostly forward straight to native methods.
 * Native code calls the static callbacks with that weak reference; getJNIBridgeObj resolves it
 * back to the bridge, and the callback forwards the event to the registered LVEventListener or to
 * the mix-stream callback. The stored AV config supplies encode sizes for captured frames, and
 * texture frames pass through a lazily built LVTextureProcessor that stop() or stopPublishing()
 * tears down. A successful enterRoom registers a network receiver whose events go to native code,
 * and stop() and release() unregister it.
 */
package com.lanvitor.rtc.internal.jnibridge;

import android.content.Context;
import android.text.TextUtils;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.callback.LVResultCallback1;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVAudioRecordConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVNetworkProbeContent;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.receiver.LVNetworkTypeChangeReceiver;
import com.lanvitor.rtc.internal.render.LVTextureProcessor;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.src.VideoFrame;
import com.lanvitor.rtc.internal.utils.CpuMonitor;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * JNI bridge between the Java layer and the native SDK.
 */
public class LVJNIBridge {
    private static final String TAG = "LVJNIBridge";
    private long mNativeContext; // native context pointer, managed by native code
    /**
     * Written only in the static initializer, before any instance can exist, so initSDK() reports
     * the same outcome for every bridge.
     */
    private static volatile boolean mLoadSuccess = false; // load lib succeed or not
    /**
     * Set only by setAVConfig. While it is null, onCaptureFrame and OnTextureFrameCaptured drop
     * frames and return 0. The texture processor callbacks read its encode width and height on
     * each frame.
     */
    private LVAVConfig avConfig;
    /**
     * Used to register the network receiver and to reach the audio manager. release() clears it,
     * after which setSpeakerphoneOn does nothing.
     */
    private Context mContext;
    /**
     * Created only when CpuMonitor.isSupported() is true, and release() resets it under the same
     * check.
     */
    private CpuMonitor cpuMonitor;

    /**
     * Callback to the caller to get notified of the mix stream result.
     */
    private LVResultCallback1<Boolean> mMixerCallback = null;
    /**
     * Target of almost every native callback, and each of them drops its event while this is null.
     * It is replaced wholesale by setListener.
     */
    private LVEventListener mEventListener;
    /**
     * Built on the first texture frame and reused after that. stop() and stopPublishing() stop it
     * and set it to null while holding the bridge's lock.
     */
    private LVTextureProcessor textureProcessor; // processes frames that come from external textures

    static {
        // The library must be loaded before any native method is called. mLoadSuccess records the
        // outcome for initSDK(), and native init runs only when the library loaded.
        try {
            System.loadLibrary("linkv");
            mLoadSuccess = true;
        } catch (UnsatisfiedLinkError e) {
            // Catching the error keeps class initialization from failing. Callers learn of the
            // failure through initSDK() returning false, and calling any native method afterwards
            // would throw, because nothing is linked.
            mLoadSuccess = false;
        }
        if (mLoadSuccess) {
            NCMRtcInit();
        }
    }

    /**
     * Invoked only from the static initializer, and only after the library loaded.
     */
    private static native void NCMRtcInit();

    private static native int NCMRtcGetSDKVersion();

    private static native String NCMRtcGetVersionName();

    private static native String NCMRtcGetBuildVersion();

    /**
     * The weak reference passed here is what native code later hands back as objectRef in every
     * callback, so holding it natively does not keep the bridge alive.
     */
    private native void NCMRtcSetup(Object weakBridge, Object context);

    /**
     * @return {@code true} if the native library was loaded.
     */
    public boolean initSDK() {
        // Does no setup of its own. Loading the library and native init already happened when the
        // class was loaded.
        return mLoadSuccess;
    }

    /**
     * Static, so it can run before any bridge is constructed. It still needs the library to have
     * loaded.
     */
    public static void setUseTestEnv(boolean useTest) {
        NCMRtcUseTestEnv(useTest);
    }

    public static void setUseInternationalEnv(boolean useInternational) {
        NCMRtcUseInternationalEnv(useInternational);
    }

    public static String getLogUploadUrl() {
        return NCMLogUploadUrl();
    }

    private static native void NCMRtcUseTestEnv(boolean testEnv);

    private static native void NCMRtcUseInternationalEnv(boolean internationalEnv);

    public native static String NCMLogUploadUrl();

    public LVJNIBridge(Context context, int logLevel, String logDirPath) {
        Logging.d(TAG, "LVJNIBridge constructor, logLevel: " + logLevel + ", logDir: " + logDirPath);
        mContext = context;
        // Logging is configured only when a log directory is given and isRightLevel accepts the
        // level. Otherwise neither the Java nor the native log settings are touched.
        if(!TextUtils.isEmpty(logDirPath) && LVConstants.LogLevel.isRightLevel(logLevel)) {
            Logging.Severity severity;
            // Maps the number to a Java severity: 0 becomes verbose, 1 info, 3 error and 4 none.
            // Any other accepted value, such as 2, falls to warning. Native code gets the raw
            // number, not this severity.
            switch (logLevel) {
                case 0:
                    severity = Logging.Severity.LS_VERBOSE;
                    break;
                case 1:
                    severity = Logging.Severity.LS_INFO;
                    break;
                case 3:
                    severity = Logging.Severity.LS_ERROR;
                    break;
                case 4:
                    severity = Logging.Severity.LS_NONE;
                    break;
                default:
                    severity = Logging.Severity.LS_WARNING;
                    break;
            }
            Logging.d(TAG, "LVJNIBridge constructor, enableLogToDebugOutput logLevel: " + severity);
            Logging.enableLogToDebugOutput(severity);
            NCMRtcSetCMRtcLogLevel(logLevel, logDirPath);
        }
        // Runs whether or not logging was configured, so native callbacks can reach this instance
        // from this point on.
        NCMRtcSetup(new WeakReference<LVJNIBridge>(this), context);
        if(CpuMonitor.isSupported()) {
            cpuMonitor = new CpuMonitor(context);
        }
    }

    /**
     * Authenticates on a worker thread and reports the result through the callback.
     */
    public synchronized void auth(final String appID, final String accessToken, final JSONObject userExtJsonObject,
                                  final LVResultCallback1<Integer> authCallback) {
        // The latch only holds the caller until the worker thread has started. It does not wait
        // for authentication to finish, and the result still arrives later on the worker thread.
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(() -> {
            latch.countDown();
            // A missing extension object reaches native code as an empty string rather than null.
            String param = "";
            if(userExtJsonObject != null) {
                param = userExtJsonObject.toString();
            }
            int authResult = NCMRtcAuth(appID, accessToken, param);
            Logging.d(TAG, "auth result: " + authResult);
            if(authCallback != null) {
                // Runs on the worker thread, not on the thread that called auth. A null callback
                // means the result is only logged.
                authCallback.onResult(authResult);
            }
        }).start();

        // wait until the auth thread has started
        try {
            latch.await();
        } catch (InterruptedException ignored) {}
    }

    private native int NCMRtcAuth(String appid, String appSign, String uExtJson);

    public void release() {
        // After this, setSpeakerphoneOn becomes a no-op.
        mContext = null;
        // Unregistering before NCMRtcFinalize means network events stop reaching native code
        // before finalization starts.
        LVNetworkTypeChangeReceiver.getInstance().unregister();
        NCMRtcFinalize();
        if(CpuMonitor.isSupported()) {
            cpuMonitor.reset();
        }
    }

    private native void NCMRtcFinalize();

    public void startPublishing() {
        NCMRtcStartPublishing();
    }

    public void stopPublishing() {
        // Tearing the processor down under the lock that OnTextureFrameCaptured holds means it
        // can't disappear mid-frame. The native stop call runs after the lock is released.
        synchronized (this) {
            if (null != textureProcessor) {
                textureProcessor.stop();
                textureProcessor = null;
            }
        }
        NCMRtcStopPublishing();
    }

    public void startPlayingStream(String userID) {
        NCMRtcStartPlayingStream(userID);
    }

    public void stopPlayingStream(String userID) {
        NCMRtcStopPlayingStream(userID);
    }

    public void linkRoom(String roomID, String linkUserId) {
        NCMRtcLinkRoom(roomID, linkUserId);
    }

    public void unLinkRoom(String roomID, String unlinkUserId) {
        NCMRtcUnLinkRoom(roomID, unlinkUserId);
    }

    public int getSoundLevelByUserId(String userId) {
        return NCMRtcGetSoundLevelByUserId(userId);
    }

    public void setPublishQualityMonitorCycle(int seconds) {
        NCMRtcSetPublishQualityMonitorCycle(seconds);
    }

    public void setPlayQualityMonitorCycle(int seconds) {
        NCMRtcSetPlayQualityMonitorCycle(seconds);
    }

    /**
     * Enters the room and, on success, starts listening for network changes.
     */
    public boolean enterRoom(LVEnterRoomParams enterRoomParams) {
        // A null params object, or a native result other than 0, returns false without registering
        // the network receiver.
        if(enterRoomParams != null) {
            int result = NCMRtcEnterRoom(enterRoomParams.getUserId(),
                    enterRoomParams.isHost(),
                    enterRoomParams.getRoomId(),
                    enterRoomParams.isAudioOnly(),
                    enterRoomParams.getEncoderFlag(),
                    enterRoomParams.getDecoderFlag(),
                    enterRoomParams.getSignalTimeoutSec(),
                    enterRoomParams.getMediaTimeoutSec(),
                    enterRoomParams.getExternalAudioConfig());
            if(0 == result) {
                // The receiver is registered only after a successful entry. stop() unregisters it.
                registerNetworkReceiver();
                return true;
            }
        }
        return false;
    }

    private native int NCMRtcEnterRoom(String userID, boolean isPublish, String roomID, boolean isAudioOnly,
                                       int encoderFlag, int decoderFlag, int signalTimeoutSec, int mediaTimeoutSec,
                                       Object externalAudioConfig);

    private native int NCMRtcExitRoom();

    private native void NCMRtcSetCMRtcLogLevel(int logLevel, String logDirPath);

    private native void NCMRtcMixStream(Object configObj);

    private native void NCMRtcSetAVConfig(Object configObj);

    /**
     * Callers in this class always take encodeWidth and encodeHeight from the stored AV config,
     * not from the frame.
     */
    private native int NCMRtcOnI420FrameCaptured(int rotation, long timestampUs,
                                                 int width, int height, int encodeWidth, int encodeHeight, ByteBuffer I420data, String sei);

    /**
     * Called only from the texture processor callback, always with rotation 0.
     */
    private native int NCMRtcOnTextureFrameCaptured(int rotation, long timestampUs, Object textureBuffer,
                                                    String sei);

    private native void NCMRtcSetAudioOutPutMute(boolean isMute);

    private native void NCMRtcSetAudioRecordConfig(Object audioRecordParams);

    /**
     * Receives the bitwise OR of the AudioRecordType codes built in setAudioRecordEnable.
     */
    private native void NCMRtcSetAudioRecordEnable(int type);

    private native void NCMRtcSetAudioVolumeCallback(boolean start, int timeMs);

    private native void NCMRtcStartPublishing();

    private native void NCMRtcStopPublishing();

    private native void NCMRtcStartPlayingStream(String userID);

    private native void NCMRtcStopPlayingStream(String userID);

    private native void NCMRtcLinkRoom(String roomID, String linkUserId);

    private native void NCMRtcUnLinkRoom(String roomID, String unlinkUserId);

    private native void NCMStopMixStream();

    private native void NCMNetTypeChanged();

    private native void NCMRtcSetNetStateUpdate(boolean isConnection);

    private native void NCMAuthCostMs(int costMs);

    private native int NCMRtcGetSoundLevelByUserId(String uuId);

    private native void NCMRtcSetPublishQualityMonitorCycle(int cycleSec);

    private native void NCMRtcSetPlayQualityMonitorCycle(int cycleSec);

    private native void NCMRtcSetIpInfo(String jsonIpInfo);

    private native int NCMRtcInitAudioMixingCache(Object audioInfoCache, int channels, int sampleRate, int mode);

    private native void NCMRtcSetAudioMixingMode(int mode);

    private native void NCMRtcCacheAudioMixingData(ByteBuffer buffer, int adjustVolume);

    private native void NCMRtcStopAudioMixing();

    private native int NCMRtcPushExternalAudioBuffer(byte[] buff);

    private native void NCMSetPlayVolume(String userId, int volume);

    public native void NCMSetAudioModel(int audio_model);

    public native void NCMSetAecMode(int mode);

    public native void NCMSetNsMode(int mode);

    public native static void NCMSetDebugServerIp(String ip);

    private native static int NCMStartRecorder(String uuId, String path, int mode);

    private native static int NCMStopRecorder(String uuId);

    private native int NCMSendRoomMessage(String jsonMessage);

    private native void NCMSetEdgeControllerCallback();

    @Deprecated
    private static long onDisplayFrameMethodFromNative(
            Object objectRef, VideoFrame videoFrame, String uuid, String extraInfo) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if(bridge != null) {
            if(bridge.mEventListener != null) {
                // Converts whatever buffer type arrives into I420, then packs the Y, U and V
                // planes back to back into one direct buffer sized to the sum of their capacities.
                // For example, planes of 307200, 76800 and 76800 bytes give a 460800-byte buffer.
                VideoFrame.I420Buffer i420Buffer = videoFrame.getBuffer().toI420();
                int yCapacity = i420Buffer.getDataY().capacity();
                int uCapacity = i420Buffer.getDataU().capacity();
                int vCapacity = i420Buffer.getDataV().capacity();
                ByteBuffer dataBuffer = ByteBuffer.allocateDirect(yCapacity + uCapacity + vCapacity);
                dataBuffer.put(i420Buffer.getDataY())
                        .put(i420Buffer.getDataU())
                        .put(i420Buffer.getDataV());
                // The puts leave the position at the end of the data. Rewinding sets it back to 0
                // so the listener reads from the first Y byte.
                dataBuffer.rewind();

                videoFrame.release();
                i420Buffer.release();

                // A null extra info string reaches the listener as an empty string.
                if(extraInfo == null) {
                    extraInfo = "";
                }

                return bridge.mEventListener.onDisplayFrame(dataBuffer, i420Buffer.getWidth(),
                        i420Buffer.getHeight(), i420Buffer.getStrideY(), uuid, extraInfo);
            }
        }
        // With no bridge, because the reference was cleared, or with no listener, native code gets
        // 0 back.
        return 0;
    }

    /**
     * Unlike the deprecated path, the native buffer goes to the listener as is, without copying,
     * and extraInfo is passed through even when it is null. The listener's return value goes back
     * to native code, or 0 when there is nobody to call.
     */
    private static long onFrameFromNative(Object objectRef, ByteBuffer dataBuffer, int width, int height, int strideY, String uuid, String extraInfo) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if(bridge != null) {
            if(bridge.mEventListener != null) {
                return bridge.mEventListener.onDisplayFrame(dataBuffer, width, height, strideY, uuid, extraInfo);
            }
        }
        return 0;
    }

    // Audio data is not delivered to Java through this callback.
    private static void onAudioDataMethodFromNative(Object objectRef,
                                                    String uuid, String userId, ByteBuffer audioByteBuffer, int bitsPerSample,
                                                    int sampleRate, int numOfChannels, int samplesPerChannel) {
    }

    /**
     * The raw record type code is converted with AudioRecordType.from before it reaches the
     * listener.
     */
    private static void onAudioRecordMixStreamNative(Object objectRef, ByteBuffer audioByteBuffer,
                                                     int sampleRate, int numOfChannels, int samplesPerChannel, int sampleType, int recordType) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onAudioRecordFrame(audioByteBuffer,
                        sampleRate, numOfChannels, samplesPerChannel, sampleType, LVConstants.AudioRecordType.from(recordType));
            }
        }
    }

    /**
     * A payload that isn't an ArrayList is ignored. Otherwise each user gets its own onAddMember
     * call, in list order, and an empty list produces no calls.
     */
    private static void onAddRemoterMethodNative(Object objectRef, Object userList) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                if (userList instanceof ArrayList) {
                    ArrayList<LVUser> list = (ArrayList<LVUser>) userList;
                    for (int i = 0; i < list.size(); i++) {
                        bridge.mEventListener.onAddMember(list.get(i));
                    }
                }
            }
        }
    }

    private static void onRemoveRemoterMethodNative(Object objectRef, String userId) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onRemoveMember(userId);
            }
        }
    }

    private static void onKickOutNative(Object objectRef, int reason, String roomId) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onKickOff(reason, roomId);
            }
        }
    }

    /**
     * The result goes to whatever callback the latest mixStream call stored, not to the event
     * listener. With no stored callback, the result is dropped.
     */
    private static void onMixerResultMethodNative(Object objectRef, boolean result) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mMixerCallback != null) {
                bridge.mMixerCallback.onResult(result);
            }
        }
    }

    /**
     * A payload of any type other than LVVideoStatistic is dropped silently.
     */
    private static void onPublishQualityUpdateNative(Object objectRef, Object statistic) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                if (statistic instanceof LVVideoStatistic) {
                    bridge.mEventListener.onPublishQualityUpdate((LVVideoStatistic) statistic);
                }
            }
        }
    }

    /**
     * As with publish quality, non-statistic payloads are dropped. The user ID tells the listener
     * which remote stream the numbers belong to.
     */
    private static void onPlayQualityUpdateNative(Object objectRef, Object statistic, String userId) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                if (statistic instanceof LVVideoStatistic) {
                    bridge.mEventListener.onPlayQualityUpdate((LVVideoStatistic) statistic, userId);
                }
            }
        }
    }

    /**
     * Called periodically, at the interval passed to {@link #setAudioVolumeCallback(boolean, int)}.
     */
    private static void onAudioVolumeNative(Object objectRef, Object volumes) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                if (volumes instanceof ArrayList) {
                    ArrayList<LVAudioVolume> list = (ArrayList<LVAudioVolume>) volumes;
                    // Empty lists are not forwarded, so the listener only hears about ticks that
                    // carry at least one volume entry.
                    if (list.size() > 0) {
                        bridge.mEventListener.onAudioVolume(list);
                    }
                }
            }
        }
    }

    private static void onReceivedFirstAudioFrameNative(Object objectRef, String uuId) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onReceivedFirstAudioFrame(uuId);
            }
        }
    }

    private static void onPublishStateUpdateNative(Object objectRef, String roomId,int code) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onPublishStateUpdate(roomId,code);
            }
        }
    }

    private static void onPlayStateUpdateNative(Object objectRef, String roomId, String userId, int code) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onPlayStateUpdate(roomId,userId,code);
            }
        }
    }

    private static void onEnterRoomCompleteNative(Object objectRef, int result, Object userList) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                // A payload that isn't an ArrayList is replaced by an empty list, so the listener
                // always receives a list along with the result code, never null.
                ArrayList<LVUser> list = new ArrayList<>();
                if (userList instanceof ArrayList) {
                    list = (ArrayList<LVUser>) userList;
                }

                bridge.mEventListener.onEnterRoomComplete(result, list);
            }
        }
    }

    private static void onRoomDisconnectNative(Object objectRef, int state) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onRoomDisconnect(state);
            }
        }
    }

    private static void onRoomReconnectedNative(Object objectRef) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onRoomReconnected();
            }
        }
    }

    private static void onExitRoomCompleteNative(Object objectRef) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onExitRoomComplete();
            }
        }
    }

    private static void onAudioModeChangeNative(Object objectRef, int mode) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onAudioModeChange(mode);
            }
        }
    }

    /**
     * The error code is passed through unchanged. Like the other callbacks, it is dropped when no
     * listener is set.
     */
    private static void onErrorNative(Object objectRef, int errorCode) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onError(errorCode);
            }
        }
    }

    private static void onReceiveRoomMessageNative(
            Object objectRef, String senderId, String jsonInfo) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onReceiveRoomMessage(senderId, jsonInfo);
            }
        }
    }

    private static void onMicphoneEnabledNative(Object objectRef, String userId, boolean open) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                bridge.mEventListener.onMicphoneEnabled(userId, open);
            }
        }
    }

    /**
     * A payload that isn't an LVNetworkProbeContent is dropped without notice.
     */
    private static void onNetworkProbeContentNative(Object objectRef, Object networkProbeContent) {
        LVJNIBridge bridge = getJNIBridgeObj(objectRef);
        if (bridge != null) {
            if (bridge.mEventListener != null) {
                if (networkProbeContent instanceof LVNetworkProbeContent) {
                    bridge.mEventListener.onNetworkProbeContent((LVNetworkProbeContent) networkProbeContent);
                }
            }
        }
    }

    /**
     * Returns null when objectRef is not a WeakReference, when the bridge has been garbage
     * collected, or when the reference holds some other object. Every callback treats null as a
     * reason to drop the event.
     */
    private static LVJNIBridge getJNIBridgeObj(Object objectRef) {
        if (objectRef instanceof WeakReference) {
            WeakReference wrf = (WeakReference) objectRef;
            if (wrf.get() instanceof LVJNIBridge) {
                // get() is read a second time here. If the referent were cleared in between, the
                // cast yields null, which callers already handle.
                return (LVJNIBridge) wrf.get();
            }
        }
        return null;
    }

    public void mixStream(LVMixStreamConfig config, LVResultCallback1<Boolean> protocolMixerCallback) {
        // Stored before the native call, so a result delivered during or after it reaches this
        // callback. A later mixStream call replaces it.
        mMixerCallback = protocolMixerCallback;

        NCMRtcMixStream(config);
    }

    public void setAVConfig(LVAVConfig avConfig) {
        // Null is ignored, which leaves any earlier config in place.
        if (avConfig == null) return;

        // The caller's object itself is kept for frame capture, not the clone. Later edits the
        // caller makes to it change the encode sizes used by onCaptureFrame and the texture path,
        // but not what native code received.
        this.avConfig = avConfig;

        // native code gets its own copy so later changes to the caller's config can't race with it
        LVAVConfig copy = avConfig.clone();
        Logging.d(TAG, "setAVConfig: " + copy.toString());

        NCMRtcSetAVConfig(copy);
    }

    public void setAudioRecordConfig(LVAudioRecordConfig audioConfig) {
        NCMRtcSetAudioRecordConfig(audioConfig);
    }

    public void setAudioRecordEnable(LVConstants.AudioRecordType... types) {
        int t = 0;
        for (LVConstants.AudioRecordType type : types) {
            // Codes are combined with bitwise OR, so repeated types add nothing and an empty
            // argument list sends 0. For example, types with codes 1 and 2 would send 3.
            t |= type.getCode();
        }
        NCMRtcSetAudioRecordEnable(t);
    }

    public void setOutPutMute(boolean isMute) {
        NCMRtcSetAudioOutPutMute(isMute);
    }

    public void setAudioVolumeCallback(boolean start, int timeMs) {
        NCMRtcSetAudioVolumeCallback(start, timeMs);
    }

    public void stopMixStream() {
        NCMStopMixStream();
    }

    public static int getVersionNumber() {
        return NCMRtcGetSDKVersion();
    }

    public static String getVersionName() {
        return NCMRtcGetVersionName();
    }

    public static String getBuildVersion() {
        return NCMRtcGetBuildVersion();
    }

    public void setListener(LVEventListener listener) {
        this.mEventListener = listener;
    }

    public int pushExternalAudioBuffer(byte[] audioData) {
        return NCMRtcPushExternalAudioBuffer(audioData);
    }

    public void setPlayVolume(String userId, int volume) {
        NCMSetPlayVolume(userId, volume);
    }

    public void setAudioModel(int audio_model) {
        NCMSetAudioModel(audio_model);
    }

    public void setAecMode(LVConstants.Audio3AMode mode) {
        // The enum's ordinal is what gets sent, so reordering the Audio3AMode constants changes
        // the value native code receives.
        NCMSetAecMode(mode.ordinal());
    }

    public void setNsMode(LVConstants.Audio3AMode mode) {
        NCMSetNsMode(mode.ordinal());
    }

    public static void setDebugServerIp(String ip) {
        NCMSetDebugServerIp(ip);
    }

    public int startRecorder(String userId, String path, int type) {
        return NCMStartRecorder(userId, path, type);
    }

    public int stopRecorder(String userId) {
        return NCMStopRecorder(userId);
    }

    public int sendRoomMessage(String message) {
        return NCMSendRoomMessage(message);
    }

    public void setEdgeControllerCallback() {
        NCMSetEdgeControllerCallback();
    }

    public int onCaptureFrame(ByteBuffer data, int width, int height, long timeStamp, int
            rotationInDegrees, int frameType, String seiInfo) {
        int retCode = 0;
        // With no config the frame is dropped and 0 returned. The frame type is checked only after
        // a config exists, so a non-I420 type throws only in that case.
        if(null == avConfig) {
            Logging.d(TAG, "onCaptureFrame, avConfig is null.");
        } else {
            if(frameType != LVConstants.VideoFrameType.I420) {
                throw new IllegalArgumentException("Unsupport frame tpye: " + frameType);
            } else {
                // The rotation passes through unchanged, while the encode size comes from the
                // stored config rather than from the frame.
                retCode = NCMRtcOnI420FrameCaptured(rotationInDegrees, timeStamp, width, height,
                        avConfig.getVideoEncodeWidth(), avConfig.getVideoEncodeHeight(), data, seiInfo);
            }
        }
        return retCode;
    }

    /**
     * Video frame captured externally as a texture.
     *
     * Runs under the bridge's lock, so stop() and stopPublishing() cannot drop the processor while
     * a frame is in it.
     *
     * @return 0 if no AV config is set yet; 1 if the frame was handed to the texture processor.
     */
    public synchronized int OnTextureFrameCaptured(int width, int height, int textureId, float[] transformMatrix, long timeStamp, String sei) {
        synchronized (this) {
            // The processor's callbacks read avConfig at each frame, so a later setAVConfig
            // changes the encode size without recreating the processor.
            if (null == textureProcessor) {
                textureProcessor = new LVTextureProcessor(new LVTextureProcessor.OnProcessListener() {
                    @Override
                    public void onTexture(VideoFrame.Buffer buffer, int encodeWidth, int encodeHeight, long timestamp, String sei) {
                        // Crops to the config's encode size. When cropAndScale returns the
                        // incoming buffer unchanged, releasing croppedBuffer releases that
                        // incoming buffer.
                        VideoFrame.Buffer croppedBuffer = cropAndScale(avConfig.getVideoEncodeWidth(), avConfig.getVideoEncodeHeight(), buffer);

                        NCMRtcOnTextureFrameCaptured(0, timestamp, croppedBuffer, sei);
                        croppedBuffer.release();
                    }

                    @Override
                    public void onBuffer(ByteBuffer buffer, int width, int height, long timestamp, String sei) {
                        // Rotation is passed as 0, and the encode size comes from the stored
                        // config, as in the texture branch.
                        NCMRtcOnI420FrameCaptured(0, timestamp, width, height,
                                avConfig.getVideoEncodeWidth(), avConfig.getVideoEncodeHeight(), buffer, sei);
                    }
                });
            }
        }
        // The processor is created before this check. So the first frame that arrives without a
        // config still builds it, but the frame itself is dropped and 0 is returned.
        if(null == avConfig) {
            Logging.d(TAG, "OnTextureFrameCaptured, avConfig is null.");
            return 0;
        } else {
            textureProcessor.processTexture(width, height, textureId, transformMatrix, timeStamp, sei);
        }
        return 1;
    }

    /**
     * Crops the source to the target aspect ratio and scales it to the target size.
     * The source buffer is released when a new buffer is produced.
     */
    private static VideoFrame.Buffer cropAndScale(int scaleDstW, int scaleDstH, VideoFrame.Buffer buffer) {
        int srcW = buffer.getWidth();
        int srcH = buffer.getHeight();

        // same size, or same size rotated: no cropping or scaling needed
        if((srcW == scaleDstW && srcH == scaleDstH) || (srcW == scaleDstH && srcH == scaleDstW)) {
            // The same buffer comes back unreleased. When the size matches only with width and
            // height swapped, it is returned without rotation or scaling. Either way, the caller
            // owns what is returned and must release it.
            return buffer;
        }

        int targetWidth;
        int targetHeight;
        int margin;
        float srcRatio = (float) srcW / srcH;
        float dstRatio = (float) scaleDstW / scaleDstH;
        VideoFrame.Buffer scaledBuffer;
        // Example: a 1280x720 source for a 640x640 target gives ratios 1.78 and 1.0. targetWidth =
        // 720 / 640 * 640 = 720 and margin = (1280 - 720) / 2 = 280, so the middle 720x720 region
        // is scaled to 640x640.
        if(srcRatio > dstRatio) { // crop left and right
            targetWidth = (int) ((float) srcH / scaleDstH * scaleDstW);
            targetHeight = srcH;
            margin = (srcW - targetWidth) / 2;
            scaledBuffer = buffer.cropAndScale(margin, 0, targetWidth, targetHeight, scaleDstW, scaleDstH);

        } else if(srcRatio < dstRatio) { // crop top and bottom
            targetWidth = srcW;
            // Example: a 720x1280 source for a 640x360 target gives ratios 0.56 and 1.78.
            // targetHeight = 720 / 640 * 360 = 405 and margin = (1280 - 405) / 2 = 437 with
            // integer division, so the middle 720x405 band is scaled. The cast truncates any
            // fraction.
            targetHeight = (int) ((float) srcW / scaleDstW * scaleDstH);
            margin = (srcH - targetHeight) / 2;
            scaledBuffer = buffer.cropAndScale(0, margin, targetWidth, targetHeight, scaleDstW, scaleDstH);
        } else { // same ratio, scale only
            scaledBuffer = buffer.cropAndScale(0, 0, srcW, srcH, scaleDstW, scaleDstH);
        }
        // Only the source is released here. The caller owns the new scaled buffer and releases it
        // after use.
        buffer.release();
        return scaledBuffer;
    }

    private void registerNetworkReceiver() {
        // Each receiver event is forwarded to native code: a type change with no argument, or a
        // state update carrying the connected flag. The receiver is a shared singleton, so this
        // registration holds until any unregister call.
        LVNetworkTypeChangeReceiver.getInstance().register(mContext, new LVNetworkTypeChangeReceiver.OnNetworkTypeChangeCallback() {
            @Override
            public void onNetworkTypeChanged() {
                Logging.d(TAG, "onNetworkTypeChanged.");
                NCMNetTypeChanged();
            }

            @Override
            public void onNetworkStateUpdate(boolean isConnection) {
                Logging.d(TAG, "onNetworkStateUpdate  connected: " + isConnection);
                NCMRtcSetNetStateUpdate(isConnection);
            }
        });
    }

    /**
     * Leave room.
     */
    public boolean stop() {

        // Unregistering before the native exit, as release() also does, keeps network events from
        // reaching native code while it leaves the room.
        LVNetworkTypeChangeReceiver.getInstance().unregister();

        // True only when the native exit returns 0. The texture processor is torn down whatever
        // the result.
        boolean retCode = (0 == NCMRtcExitRoom());
        synchronized (this) {
            if (null != textureProcessor){
                textureProcessor.stop();
                textureProcessor = null;
            }
        }
        return retCode;
    }

    public void setIpInfo(JSONObject ipInfo) {
        // ipInfo must not be null, because it is turned into its string form before the native
        // call.
        NCMRtcSetIpInfo(ipInfo.toString());
    }

    public void reportAuthCostTime(int costMs) {
        NCMAuthCostMs(costMs);
    }

    public void setSpeakerphoneOn(boolean isOn) {
        // Does nothing once release() has cleared the context.
        if(mContext != null) {
            LVAudioManager.getInstance(mContext).setSpeakerphoneOn(isOn);
        }
    }

    public int adjustRecordingSignalVolume(int volume) {
        return NCMAdjustRecordingSignalVolume(volume);
    }

    public int muteRemoteVideoStream(String uid, boolean mute) {
        return NCMMuteRemoteVideoStream(uid, mute);
    }

    public int muteRemoteAudioStream(String uid, boolean mute) {
        return NCMMuteRemoteAudioStream(uid, mute);
    }

    private static native int NCMAdjustRecordingSignalVolume(int volume);

    private static native int NCMMuteRemoteVideoStream(String uid, boolean mute);

    private static native int NCMMuteRemoteAudioStream(String uid, boolean mute);

    public int autoSyncMicrophoneState(boolean sync) {
        return NCMAutoSyncMicrophoneState(sync);
    }

    private static native int NCMAutoSyncMicrophoneState(boolean sync);

    public int initAudioMixingCache(Object audioInfoCache, int channels, int sampleRate, int mode) {
        Logging.d(TAG, "initAudioMixingCache: " + Thread.currentThread().getId());
        // Logs the calling thread's ID before the native setup. The native call's status code is
        // returned unchanged.
        return NCMRtcInitAudioMixingCache(audioInfoCache, channels, sampleRate, mode);
    }

    public void setAudioMixingMode(int mode) {
        NCMRtcSetAudioMixingMode(mode);
    }

    public void cacheAudioMixingData(ByteBuffer buffer, int adjustVolume) {
        // The buffer and volume adjustment go straight to native code with no checks on this side.
        NCMRtcCacheAudioMixingData(buffer, adjustVolume);
    }

    public void stopAudioMixing() {
        // Like the other mixing methods, this only forwards to native code and keeps no Java-side
        // mixing state.
        NCMRtcStopAudioMixing();
    }

}

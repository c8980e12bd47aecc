/*
 * Wraps a native real-time audio/video bridge in a process-wide singleton that apps drive in a
 * fixed order: getInstance, setLiveRoomCallback, auth, then loginRoom, the publish, play and link
 * calls, and finally logoutRoom or unInitSDK. auth lazily creates the LVJNIBridge and the
 * audio-mixing decoder and wires them into the capture/render proxy. Most media calls reach the
 * bridge only when it exists and the stored auth result is 0; otherwise they do nothing or return
 * a failure value. Native events come in through an inner listener, which mostly re-posts them
 * onto the main looper through one shared Handler before calling the app's callbacks.
 */
package com.lanvitor.rtc;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvitor.rtc.beauty.LVBeautyManager;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.callback.LVRTCProbeNetworkCallback;
import com.lanvitor.rtc.callback.LVResultCallback1;
import com.lanvitor.rtc.callback.LVResultCallback2;
import com.lanvitor.rtc.entity.LVAVConfig;
import com.lanvitor.rtc.entity.LVAudioRecordConfig;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVExternalAudioConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVNetworkProbeContent;
import com.lanvitor.rtc.entity.LVSDKBridge;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.audiomixing.IAudioDecoder;
import com.lanvitor.rtc.internal.audiomixing.IAudioDecoderCallback;
import com.lanvitor.rtc.internal.audiomixing.LVAudioDecoder;
import com.lanvitor.rtc.internal.capture.CaptureRenderProxy;
import com.lanvitor.rtc.internal.entity.LVAndroidDeviceInfo;
import com.lanvitor.rtc.internal.entity.LVEnterRoomParams;
import com.lanvitor.rtc.internal.filter.BeautyFilterManager;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.listener.LVEventListener;
import com.lanvitor.rtc.internal.listener.LVVideoFrameCaptureCallback;
import com.lanvitor.rtc.internal.network.LVNetHelper;
import com.lanvitor.rtc.internal.receiver.LVHeadsetReceiver;
import com.lanvitor.rtc.internal.receiver.LVTelephoneReceiver;
import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVAudioManager;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.render.LVDisplayView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LVRTCEngine 实现类
 * <p/>
 */
public class LVRTCEngine implements IAudioDecoder, IAudioDecoderCallback {

    /**
     * Used only when a broadcast receiver fails to register; roomLog tags its messages with the
     * class's simple name instead.
     */
    private final static String TAG = "LVRTCEngine";

    /**
     * Read only when initLiveRoom constructs the bridge, so setLogLevel affects the native log
     * only if it is called before the first auth.
     */
    private static int sLogLevel = 1;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built engine; unInitSDK
     * sets it back to null so the next getInstance builds a fresh engine.
     */
    private static volatile LVRTCEngine g_instance = null;

    /**
     * @return 底层SDK版本号
     */
    public static int versionNumber() {
        return LVJNIBridge.getVersionNumber();
    }

    /**
     * @return 底层SDK版本名
     */
    public static String versionName(){
        return LVJNIBridge.getVersionName();
    }

    /**
     * @return SDK json格式 内部版本信息
     */
    public static String buildVersion() {
        return LVJNIBridge.getBuildVersion();
    }

    /**
     * 是否使用测试环境，测试环境链接测试流媒体服务器。真实环境链接真实流媒体服务器
     *
     * @param isTestEnv true：测试环境 false 真实环境
     */
    public static void setUseTestEnv(boolean isTestEnv) {
        // The native bridge and the HTTP helper get the same flag, so the IP lookup and the media
        // servers point at the same environment.
        LVJNIBridge.setUseTestEnv(isTestEnv);
        LVNetHelper.setUseTestEnv(isTestEnv);
    }

    /**
     * 是否使用国际环境(已废弃)
     * @param isInternationalEnv 是否是国际环境
     */
    @Deprecated
    public static void setUseInternationalEnv(boolean isInternationalEnv) {
        LVJNIBridge.setUseInternationalEnv(isInternationalEnv);
    }
    /**
     * 设置测试用的服务器ip
     * 例如 192.168.0.1:8080
     * @param serverIp 测试服务器ip
     */
    public static void setDebugServerIp(String serverIp) {
        LVJNIBridge.setDebugServerIp(serverIp);
    }

    /**
     * 设置sdk log 日志打印级别
     *
     * @param level 日志等级
     */
    public static void setLogLevel(int level) {
        // A level rejected by isRightLevel is ignored, and the previous level stays.
        if (!LVConstants.LogLevel.isRightLevel(level)) {
            return;
        }
        sLogLevel = level;
    }

    /**
     * 获取LiveRoomEngine实例。 使用时 尽量使用ApplicationContext，防止引用Activity 导致内存泄露。
     *
     * @param context 上下文
     * @return 返回LiveRoomEngine 单例
     */
    public static LVRTCEngine getInstance(Context context) {
        // The first check skips the lock once the engine exists, and the second check inside the
        // lock stops two racing threads from both constructing one; only the first caller's
        // context is ever used.
        if (g_instance == null) {
            synchronized (LVRTCEngine.class) {
                if (g_instance == null) {
                    g_instance = new LVRTCEngine(context);
                }
            }
        }
        return g_instance;
    }

    /**
     * Holds the application context whenever one is available; it is used for receivers, log
     * paths, the audio manager and the decoder.
     */
    private Context mAppContext; //全局context 防止内存泄露
    /**
     * Every doOn helper posts here, so app callbacks routed through those helpers run on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()); // 回调到主线程
    private LVRTCCallback mLiveRoomCallback; // 用户必须实现的回调方法
    /**
     * Set by loginRoom and consumed when the native side reports onEnterRoomComplete; resetData
     * clears it on logout.
     */
    private LVResultCallback2<Integer, ArrayList<LVUser>> mLoginCallback; // 加入房间的异步回调
    /**
     * Read by onExitRoomComplete when the native exit finishes; logoutRoom also passes the same
     * callback to doLogoutRoom, which invokes it directly with 0.
     */
    private LVResultCallback1<Integer> mLogoutRoomCallback; //退出房间回调


    /**
     * Created in initLiveRoom during the first auth, so the audio-mixing methods below require
     * auth to have been called first.
     */
    private IAudioDecoder mAudioDecoder;
    /**
     * The mute state the app chose through enableMic; the telephone callback restores this value
     * when a phone call ends.
     */
    private boolean mIsOutPutMute; //是否静音

    private CaptureRenderProxy mCaptureRenderProxy;

    /**
     * -1 means no override; the setters accept only 0 or 1, and the value is read only by
     * doEnterRoom, so a change applies at the next loginRoom.
     */
    private int mUseSoftwareVideoEncoder = -1; // 是否使用软编 -1默认
    private int mUseSoftwareVideoDecoder = -1; // 是否使用软解 -1默认

    /**
     * Both timeouts are copied into LVEnterRoomParams by doEnterRoom.
     */
    private int mTimeoutSignalSecExternal = -1; // 外部传过来的Signal超时时间
    private int mTimeoutMediaSecExternal = -1; // 外部传过来的 Media超时时间

    /**
     * Stored so doEnterRoom can push it to the bridge just before entering, even when
     * setAudioModel ran before the bridge existed.
     */
    private int mAudioModel = -1; // 通话模式

    private boolean mIsHost; //此房间用户是否是主播

    /**
     * Volatile because listener threads and app threads both read it; it stays null until the
     * first auth, logoutRoom only stops it, and unInitSDK releases it and sets it back to null.
     */
    private volatile LVJNIBridge mRtcContext; // 底层SDK 引用
    /**
     * The capture proxy receives this same object, and setEngineAVConfigMayModify pushes it to the
     * bridge once auth has succeeded.
     */
    private LVAVConfig mAVConfig = new LVAVConfig(); // 音视频参数
    private boolean mTextureInput;
    /**
     * Last IP info response, cached so that a bridge created later by initLiveRoom can be given it
     * immediately.
     */
    private JSONObject mIpInfo = null;
    private final Object mUrlsListLock = new Object();
    private String mUserId; // 用户userId
    private String mAppRoomId; // 房间号
    private boolean mMuteLocalVideo = false; // 是否静音本地视频推流

    /**
     * Sent as iso_cc in the auth request, so it must be set before auth to have any effect.
     */
    private String mIsoCC; //国家编号
    /**
     * -1 until the native auth reports a result; needAuth treats anything other than 0 as
     * unauthenticated, and logout does not reset it, so one successful auth covers later rooms.
     */
    private int mAuthResult = -1; //auth 结果

    private LVHeadsetReceiver mHeadsetReceiver;
    private LVTelephoneReceiver mPhoneReceiver;

    private LVBeautyManager mLVBeautyManager;
    private final BeautyFilterManager mBeautyFilterManager;
    /**
     * Uids whose first decoded video frame has already been reported; every access is synchronized
     * on the engine instance because the native listener thread and app threads both touch it.
     */
    private  final Map<String, Boolean> firstFrameNotifyMap = new HashMap<>();

    private LVRTCEngine(Context context) {
        roomLog("init  context=" + context);
        // Falls back to the given context when it has no application context.
        mAppContext = context;
        if (context != null && context.getApplicationContext() != null) {
            mAppContext = context.getApplicationContext();
        }


        // The proxy is handed this engine and the current AV config before the beauty filter is
        // attached.
        mCaptureRenderProxy = new CaptureRenderProxy(context);
        mCaptureRenderProxy.setLiveClient(this);
        mCaptureRenderProxy.setAVConfig(mAVConfig);

        // Static setters so other SDK classes can reach the application context without holding
        // the engine.
        LVSDKBridge.setContext(mAppContext);
        LVAndroidDeviceInfo.setContext(mAppContext);

        // 美颜
        mBeautyFilterManager = new BeautyFilterManager();
        // One BeautyFilterManager backs both the public LVBeautyManager and the proxy's
        // local-render callback, so beauty settings made through the manager apply to captured
        // frames.
        mLVBeautyManager = new LVBeautyManager(mBeautyFilterManager);
        // 美颜filter 添加到CaptureRenderProxy
        mCaptureRenderProxy.setLVLocalRenderCallback(mBeautyFilterManager);

        if (mLiveRoomCallback != null)
            mCaptureRenderProxy.setLiveRoomCallback(mLiveRoomCallback);

        // Starts from a fresh AV config and disabled external audio input.
        resetAVConfig();
        resetAudioConfig();
    }

    /**
     * 设置回调函数。
     *
     * @param callback 回调函数
     */
    public void setLiveRoomCallback(LVRTCCallback callback) {
        // The proxy keeps its own reference, but resetData clears this engine field on logout, so
        // the app must set the callback again before the next room.
        mLiveRoomCallback = callback;
        if(mCaptureRenderProxy!=null)
            mCaptureRenderProxy.setLiveRoomCallback(callback);
    }

    /**
     * 初始化相关参数，建议在程序入口处调用，提前获取相关ip部分。
     */
    public void initSDK() {
        // Each call starts a request chain that re-posts itself hourly on mHandler until unInitSDK
        // removes the handler's messages.
        requestIpInfo();
    }

    /**
     * 鉴权认证
     * @param appId 开发者合作方给予的appId
     * @param appSign 开发者合作方给予的签名
     * @param userId 当前主播用户
     * @param callback auth回调
     */
    public synchronized void auth(String appId, String appSign, String userId, LVResultCallback1<Integer> callback) {
        // Synchronized so two concurrent auth calls cannot create two bridges; mUserId is assigned
        // before requestAuth because it goes into the auth request's extra JSON.
        if (mRtcContext == null) {
            initLiveRoom();
        }
        mUserId = userId;
        // The caller's callback is posted to the main thread; on any nonzero result
        // doLogoutRoom(null) stops the bridge, unregisters receivers and clears room state, while
        // the bridge object itself is kept. Example: an empty appSign yields 1000, which reaches
        // the caller and then triggers that cleanup.
        requestAuth(appId, appSign, true, (Integer result) -> {
            doOnInitResult(callback, result);
            if(result!=0){ // 未成功时 释放资源
                roomLog("doOnInitResult  result: " + result);
                doLogoutRoom(null);
            }
        });
    }


    /**
     * 进房间操作，异步回调
     *
     * @param roomId       房间号
     * @param uid          用户id
     * @param isMainRoom   是否是主播
     * @param isAudio      是否是音频模式
     * @param callback 进房间回调（会回调在主线程）
     */
    public void loginRoom(String roomId, String uid, boolean isMainRoom, boolean isAudio, LVResultCallback2<Integer, ArrayList<LVUser>> callback) {
        // Failure codes go to the callback on the main thread: 1000 for an empty room or user id,
        // 1001 when auth never created the bridge, 1002 when auth has not succeeded, 1003 when
        // enterRoom returns false and 2001 on an exception; a successful start is reported later
        // by onEnterRoomComplete as 0 or 2002.
        roomLog("loginRoom  roomId=" + roomId + ", userId=" + uid + ", isAudioOnly=" + isAudio);

        // 进房间时 清空首帧stream userid
        synchronized (this) {
            // Cleared under the same lock the listener uses, so every remote stream reports its
            // first frame again in the new room.
            firstFrameNotifyMap.clear();
        }
        // step1. 检查进房间相关参数
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(uid)) {
            doOnEnterRoomResult(callback, 1000, null);
            return;
        }
        // step2. 验证是否已经初始化SDK
        if (mRtcContext == null) {
            doOnEnterRoomResult(callback, 1001, null);
            return;
        }
        // step3 如果没有auth， 则提示先auth
        if (needAuth()) {
            doOnEnterRoomResult(callback, 1002, null);
            return;
        }

        // step4. 将更新参数赋值
        mAppRoomId = roomId;
        // Stored before doEnterRoom because the native completion event, which reads this field,
        // may arrive as soon as enterRoom is called.
        mLoginCallback = callback;
        mUserId = uid;
        mIsHost = isMainRoom;
        try {
            // step5. 调用登陆房间接口
            if (!doEnterRoom(isAudio)) {
                doOnEnterRoomResult(callback, 1003, null);
            }
        } catch (Exception jsonE) {
            // Stops the bridge so an exception partway through entering does not leave a
            // half-entered session.
            if (mRtcContext != null) {
                mRtcContext.stop();
            }
            doOnEnterRoomResult(callback, 2001, null);
        }
    }

    /**
     * 退出房间接口
     *
     * @param callback 离开房间回调
     */
    public void logoutRoom(LVResultCallback1<Integer> callback) {
        roomLog("logoutRoom  callback = " + callback);
        // Kept so the asynchronous onExitRoomComplete can also report to the caller.
        mLogoutRoomCallback = callback;
        doLogoutRoom(callback);
    }

    /**
     * 退出房间
     *
     * @param callback 退出房间回调
     */
    private void doLogoutRoom(LVResultCallback1<Integer> callback) {
        roomLog("doLogoutRoom  callback = " + callback);

        // The mixing decoder is stopped before the bridge so it stops feeding audio into it;
        // receivers are then removed and room fields reset, while the bridge and auth result
        // remain for the next loginRoom.
        if(null != mAudioDecoder){
            mAudioDecoder.stopAudioMixing();
        }

        if (mRtcContext != null) {
            mRtcContext.stop();
        }
        unRegisterReceiver();
        resetData();
        if (callback != null) {
            callback.onResult(0);
        }
    }

    /**
     * 销毁底层SDK，释放资源
     *
     * @return 是否释放成功
     */
    public boolean unInitSDK() {
        // Removing all handler messages also cancels the pending hourly requestIpInfo repost and
        // any callbacks not yet delivered; false is returned only if one of these steps throws.
        try {
            unRegisterReceiver();
            mHandler.removeCallbacksAndMessages(null);
            if (null != mAudioDecoder) {
                mAudioDecoder.stopAudioMixing();
            }
            if (mRtcContext != null) {
                mRtcContext.release();
                mRtcContext = null;
            }
            mCaptureRenderProxy.release();

            // With the singleton cleared, the next getInstance builds a new engine, which must be
            // authenticated again.
            g_instance = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /// 上行API
    /**
     * 把将要推出的流，交给SDK编码。
     *
     * @param dataIn           帧数据
     * @param width            帧宽度
     * @param height           帧高度
     * @param rotate           旋转角度
     * @param frameType        数据帧类型
     * @param samplesTimeStamp 外部传入时间戳（精确到ms)
     * @param SEI              外部打入的附加信息
     */
    public void sendVideoFrame(ByteBuffer dataIn, int width, int height, int rotate, int frameType, long samplesTimeStamp, String SEI) {
        // Frames are dropped without notice when auth has not succeeded or muteLocalVideo(true) is
        // in effect; an invalid frame type is logged and dropped.
        if (needAuth()) {
            return;
        }
        if (mMuteLocalVideo) {
            return;
        }
        if (!LVConstants.VideoFrameType.isRightFrameType(frameType)) {
            roomLog("sendVideoFrame  format error!!!!!");
            return;
        }
        if (mRtcContext != null) {
            try {
                // Exceptions from the native call are caught and logged so they do not propagate
                // into the caller's capture loop.
                mRtcContext.onCaptureFrame(dataIn, width, height, samplesTimeStamp, rotate, frameType, SEI);
            } catch (Exception e) {
                e.printStackTrace();
                roomLog("sendVideoFrame  error!!!  e: " + e.getMessage());
            }
        }
    }

    /**
     * 把纹理交给底层编码推流。
     *
     * @param width           纹理宽度
     * @param height          纹理高度
     * @param texture         纹理id
     * @param matrix          变换矩阵
     * @param samplesTimeStamp 外部传入时间戳（精确到ms)
     * @param SEI 外部打入的附加信息
     */
    public void sendVideoFrame(int width, int height, int texture, float[] matrix, long samplesTimeStamp, String SEI) {
        // Same gating as the buffer overload except that there is no frame-type check for
        // textures.
        if (needAuth()) {
            return;
        }
        if (mMuteLocalVideo) {
            return;
        }
        if (mRtcContext != null) {
            try {
                mRtcContext.OnTextureFrameCaptured(width, height, texture, matrix, samplesTimeStamp, SEI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将流混合
     *
     * @param config 混流配置参数
     */
    public void mixStream(LVMixStreamConfig config) {
        // A null config is only logged; the mix result arrives asynchronously through
        // mStreamMixCallback.
        roomLog("mixStream, config: " + (config!=null ? config.toString(): "null"));
        if(config==null) return;
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.mixStream(config, mStreamMixCallback);
        }
    }
    /**
     * Forwards the native mix result to onMixComplete on the main thread, reading
     * mLiveRoomCallback when the result arrives, so a result after logout has no receiver.
     */
    private final LVResultCallback1<Boolean> mStreamMixCallback = (success) -> {
        roomLog("onMixerResult   success=" + success);
        doOnMixerResult(mLiveRoomCallback, success);
    };


    /**
     * 停止混流
     */
    public void stopMixStream() {
        // Unlike mixStream, this is not gated by auth, so it reaches any existing bridge.
        roomLog("stopMixStream");
        if (mRtcContext != null) {
            mRtcContext.stopMixStream();
        }
    }

    /**
     * 设置音视频参数
     *
     * @param config 音视频参数
     */
    public void setAVConfig(LVAVConfig config) {
        // The config must be non-null because it is logged via toString; before auth it reaches
        // only the proxy, and doEnterRoom pushes it to the bridge later.
        mAVConfig = config;
        roomLog("setAVConfig: " + mAVConfig.toString());
        setEngineAVConfigMayModify();
        mCaptureRenderProxy.setAVConfig(mAVConfig);
    }

    /**
     * 获取音视频参数
     *
     * @return mAVConfig
     */
    public LVAVConfig getAVConfig() {
        return mAVConfig;
    }

    /**
     * 设置旁路 音频录制参数配置
     * @param config 容器实体类
     */
    public void setAudioRecordConfig(LVAudioRecordConfig config) {
        roomLog("setAudioRecordConfig: " + config);
        // Dropped without the bridge or a successful auth; the config is not stored for later.
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.setAudioRecordConfig(config);
        }
    }

    /**
     * 设置旁路 音频录制标志
     *
     */
    public void setAudioRecordFlag(LVConstants.AudioRecordType ...enable) {
        roomLog("setAudioRecordEnable   enable："+ enable);
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.setAudioRecordEnable(enable);
        }
    }

    /**
     * 设置推流质量回调触发周期
     * LVRTCCallback.onPublishQualityUpdate 通过实现该回调，可获取推流质量
     *
     * @param cycle 推流质量回调触发周期
     */
    public void setPublishQualityMonitorCycle(int cycle) {
        roomLog("setPublishQualityMonitorCycle: " + cycle);
        // Like the other monitor settings, the cycle is forwarded only once auth has succeeded and
        // is not remembered otherwise.
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.setPublishQualityMonitorCycle(cycle);
        }
    }

    /**
     * 设置播流质量回调触发周期
     * LVRTCCallback.onPlayQualityUpdate 通过实现该回调，可获取播流质量
     *
     * @param cycle 播流质量回调触发周期
     */
    public void setPlayQualityMonitorCycle(int cycle) {
        roomLog("setPlayQualityMonitorCycle: " + cycle);
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.setPlayQualityMonitorCycle(cycle);
        }
    }

    /**
     * 开启录音音量监听， 开启后会回调至 {@link LVRTCCallback#onAudioVolumeUpdate(ArrayList)}
     *
     * @param intervalMs 回调间隔毫秒数
     */
    public void startSoundLevelMonitor(int intervalMs) {
        roomLog("startSoundLevelMonitor: " + intervalMs);
        if (mRtcContext != null && !needAuth()) {
            // Volume reports then arrive through the listener's onAudioVolume and are passed
            // straight to onAudioVolumeUpdate.
            mRtcContext.setAudioVolumeCallback(true, intervalMs);
        }
    }

    /**
     * 停止录音音量监听
     */
    public void stopSoundLevelMonitor() {
        roomLog("stopSoundLevelMonitor");
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.setAudioVolumeCallback(false, 100);
        }
    }

    /**
     * 硬软编设置，在进房间时生效
     *
     * @param isSoftwareCodec 是否为软编码，0为硬编码，1为软编码
     */
    public void setVideoEncoderMode(int isSoftwareCodec) {
        roomLog("setEncoderMode   isSoftwareCodec=" + isSoftwareCodec);
        // Values other than 0 or 1 are ignored; for example passing 2 keeps the previous choice,
        // which is -1 if none was made.
        if (isSoftwareCodec == 1 || isSoftwareCodec == 0) {
            this.mUseSoftwareVideoEncoder = isSoftwareCodec;
        }
    }


    /**
     * 硬软解设置，在进房间时生效
     *
     * @param softwareDecoder 是否为软解码，0为硬解码，1为软解码
     */
    public void setVideoDecoderMode(int softwareDecoder) {
        roomLog("setEncoderMode, softwareDecoder: " + softwareDecoder);
        // Same rule as the encoder flag: only 0 or 1 is stored, and it takes effect at the next
        // doEnterRoom.
        if (softwareDecoder == 1 || softwareDecoder == 0) {
            mUseSoftwareVideoDecoder = softwareDecoder;
        }
    }

    /**
     * 启动推流
     */
    public void startPublishing() {
        roomLog("startPublishing");
        // Starting requires a successful auth, while stopPublishing below reaches any existing
        // bridge regardless of auth.
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.startPublishing();
        }
    }

    /**
     * 停止推流
     */
    public void stopPublishing() {
        roomLog("stopPublishing");
        if (mRtcContext != null)
            mRtcContext.stopPublishing();
    }

    /**
     * 开启拉流
     *
     * @param userId 拉流用户的userId，为空时返回false
     */
    public boolean startPlayingStream(String userId) {
        roomLog("startPlayingStream  uid=" + userId);
        // Returns true once the inputs pass the checks, even when no bridge exists to start
        // playback.
        if (TextUtils.isEmpty(userId) || needAuth())
            return false;

        // 重置首帧通知
        synchronized (this) {
            // Removing the entry makes the first video frame of this stream trigger
            // onReceivedFirstVideoFrame again.
            firstFrameNotifyMap.remove(userId);
        }

        if (mRtcContext != null) {
            mRtcContext.startPlayingStream(userId);
        }
        return true;
    }

    /**
     * 停止拉流
     *
     * @param userId userId
     */
    public boolean stopPlayingStream(String userId) {
        roomLog("stopPlayingStream  uid=" + userId);

        // Not gated by auth, so a stream can be stopped whenever a bridge exists.
        if (TextUtils.isEmpty(userId))
            return false;
        if (mRtcContext != null) {
            mRtcContext.stopPlayingStream(userId);
        }
        return true;
    }

    /**
     * 打开跨房的 公共方法类
     */
    public boolean linkRoom(String roomId) {
        // Both single-argument overloads pass an empty user id.
        return linkRoom(roomId, "");
    }

    /**
     * 主动关闭跨房间的公共方法
     */
    public boolean unlinkRoom(String roomId) {
        return unlinkRoom(roomId, "");
    }

    /**
     * 打开跨房的 公共方法类
     * @param roomId 其他主播允许连麦的房间号
     * @param userId 其他主播的userId
     */
    public boolean linkRoom(String roomId, String userId) {
        roomLog("linkRoom  roomID=" + roomId);
        if (TextUtils.isEmpty(roomId) || needAuth()) {
            return false;
        }

        // A null user id is normalized to an empty string before reaching the native call.
        if (null == userId) {
            userId = "";
        }

        if (mRtcContext != null) {
            mRtcContext.linkRoom(roomId, userId);
        }
        return true;
    }

    /**
     * 主动关闭跨房间的公共方法
     * @param roomId 其他主播允许连麦的房间号
     * @param userId 其他主播的userId
     */
    public boolean unlinkRoom(String roomId, String userId) {
        roomLog("unLinkRoom  roomID=" + roomId);
        // Unlike linkRoom, unlinking does not require a successful auth.
        if (TextUtils.isEmpty(roomId)) {
            return false;
        }

        if (null == userId) {
            userId = "";
        }

        if (mRtcContext != null) {
            mRtcContext.unLinkRoom(roomId, userId);
        }
        return true;
    }

    /**
     * 设置扬声器是否外放
     *
     * @param enable true 外放 false 不外放
     */
    public void enableSpeakerphone(boolean enable) {
        roomLog("enableSpeakerphone  enable=" + enable);
        if (mRtcContext != null) {
            mRtcContext.setSpeakerphoneOn(enable);
        }
    }

    /**
     * 获取当前扬声器的状态
     *
     * @return true 外放 false 不外放
     */
    public boolean isSpeakerphoneOn() {
        // Reads the state from LVAudioManager rather than the bridge, so it answers even before
        // auth.
        return LVAudioManager.getInstance(mAppContext).isSpeakerphoneOn();
    }

    /**
     * 设置是否禁用麦克风
     *
     * @param enable true 不禁用 false 禁用
     */
    public void enableMic(boolean enable) {
        roomLog("enableMic，enable=" + enable);
        // enable true stores mute false; the value is kept even without a bridge so the telephone
        // callback can restore it after a call.
        mIsOutPutMute = !enable;
        if (mRtcContext != null) {
            mRtcContext.setOutPutMute(mIsOutPutMute);
        }
    }

    /**
     * 当前音频通道模式
     */
    public void setAudioModel(int audio_model) {
        // Stored so doEnterRoom can reapply it right before entering the room.
        mAudioModel = audio_model;
        roomLog("mAudioModel: "+audio_model);
        if (mRtcContext != null)
            mRtcContext.setAudioModel(audio_model);
    }

    /**
     * 获取userId 前一时刻的音量大小
     * @param userId 用户id
     * @return 音量值，底层SDK未初始化时返回0
     */
    public int getSoundLevelByUserId(String userId) {
        if(mRtcContext!=null){
            return mRtcContext.getSoundLevelByUserId(userId);
        }
        return 0;
    }
    /**
     * 设置国家区域的编码
     */
    public void setISOCountryCode(String iso_cc){
        mIsoCC = iso_cc;
    }

    /**
     * 是否启用外部audio音频输入, 必须在loginRoom()方法调用前设置
     *
     * @param enable 是否启用
     */
    public void enableExternalAudioInput(boolean enable) {
        // Read only by doEnterRoom and reset to false on logout, so it must be set before each
        // loginRoom.
        mExternalAudioInputEnabled = enable;
    }

    /**
     * 设置外部audio输入格式
     * @param config 音频config参数
     */
    public void setExternalAudioConfig(LVExternalAudioConfig config) {
        // resetAudioConfig replaces it with a fresh default on logout.
        mExternalAudioConfig = config;
    }
    /**
     * 获取外部audio输入格式
     */
    public LVExternalAudioConfig getExternalAudioConfig( ) {
        return mExternalAudioConfig;
    }

    /**
     * 把外部的audio数据拿来推流。在初始的时候需要先调用{@link #enableExternalAudioInput(boolean)}和{@link #setExternalAudioConfig(LVExternalAudioConfig)})
     * @param data 外部的audio数据
     * @return 底层SDK的返回值，底层SDK未初始化时返回0
     */
    public int sendAudioFrame(byte[] data) {
        // Returns 0 when no bridge exists.
        if (mRtcContext != null) {
            return mRtcContext.pushExternalAudioBuffer(data);
        }
        return 0;
    }

    // ------------------------   外部音乐伴奏   --------------------------------

    /**
     * 开始播放伴奏
     *
     * @param uri        资源uri
     * @param mode       伴奏的混流模式
     * @param loopCount 伴奏的次数
     */
    @Override
    public int startAudioMixing(Uri uri, LVConstants.LVAudioMixingMode mode, int loopCount) {
        // All audio-mixing methods delegate to mAudioDecoder, which exists only after auth has run
        // initLiveRoom.
        return mAudioDecoder.startAudioMixing(uri, mode, loopCount);
    }

    /**
     * 开始播放伴奏
     *
     * @param uri  文件uri路径
     * @param replace_mic 麦克风替换开关
     * @param loop 播放次数
     */
    @Deprecated
    public int startAudioMixing(Uri uri, boolean replace_mic, int loop) {
        // true maps to REPLACE_MIC and false to SEND_AND_PLAYOUT.
        LVConstants.LVAudioMixingMode mode = replace_mic ?
                LVConstants.LVAudioMixingMode.REPLACE_MIC : LVConstants.LVAudioMixingMode.SEND_AND_PLAYOUT;
        return mAudioDecoder.startAudioMixing(uri, mode, loop);
    }

    /**
     * 开始播放伴奏
     *
     * @param path       伴奏的资源路径
     * @param mode       伴奏的混流模式
     * @param loopCount 伴奏的次数
     */
    @Override
    public int startAudioMixing(String path, LVConstants.LVAudioMixingMode mode, int loopCount) {
        return mAudioDecoder.startAudioMixing(path, mode, loopCount);
    }

    /**
     * 设置当前伴奏的混流模式
     * @param mode 当前伴奏的混流模式
     */
    @Override
    public void setAudioMixingMode(LVConstants.LVAudioMixingMode mode){
        mAudioDecoder.setAudioMixingMode(mode);
    }

    @Override
    public int getAudioMixingVolume(){
        return mAudioDecoder.getAudioMixingVolume();
    }

    @Override
    public int adjustAudioMixingVolume(int volume){
        return mAudioDecoder.adjustAudioMixingVolume(volume);
    }

    @Override
    public long getAudioMixingTotalLength(){
       return mAudioDecoder.getAudioMixingTotalLength();
    }

    @Override
    public long getAudioMixingCurrentPosition(){
        return mAudioDecoder.getAudioMixingCurrentPosition();
    }

    /**
     * 停止伴奏
     */
    @Override
    public int stopAudioMixing() {
        return mAudioDecoder.stopAudioMixing();
    }

    /**
     * 开始播放伴奏
     *
     * @param path   文件路径
     * @param replace_mic 麦克风替换开关
     * @param loop   播放次数
     */
    @Deprecated
    public int startAudioMixing(String path, boolean replace_mic, int loop) {
        // Same boolean-to-mode mapping as the Uri overload.
        LVConstants.LVAudioMixingMode mode = replace_mic ?
                LVConstants.LVAudioMixingMode.REPLACE_MIC : LVConstants.LVAudioMixingMode.SEND_AND_PLAYOUT;
        return mAudioDecoder.startAudioMixing(path, mode, loop);
    }

    /**
     * 暂停播放音乐文件及混音
     */
    @Override
    public int pauseAudioMixing(){
        return mAudioDecoder.pauseAudioMixing();
    }

    /**
     * 恢复播放音乐文件及混音
     */
    @Override
    public int resumeAudioMixing(){
        return mAudioDecoder.resumeAudioMixing();
    }

    /**
     * 设置伴奏播放位置
     */
    @Override
    public  int setAudioMixingPosition(int percent){
        // The position is passed as a percentage to the decoder.
        return mAudioDecoder.setAudioMixingPosition(percent);
    }

    /**
     * 开始采集
     */
    public void startCapture() {
        // Capture runs in the proxy; frames it produces reach the bridge set on it by
        // initLiveRoom.
        mCaptureRenderProxy.startCapture();
    }

    /**
     * 停止采集
     */
    public void stopCapture() {
        mCaptureRenderProxy.stopCapture();
    }

    /**
     * 切换前后摄像头
     *
     * @param cameraPosition 摄像头枚举
     * @see LVConstants.LVRTCCameraPosition
     */
    public void switchCamera(LVConstants.LVRTCCameraPosition cameraPosition) {
        // The enum is converted to its integer value before reaching the proxy.
        mCaptureRenderProxy.switchCameraWithFacing(cameraPosition.value());
    }

    /**
     * 加入显示视图.
     *
     * @param context  context
     * @param view 带有索引的监听view
     */
    public void addDisplayView(Context context, LVDisplayView view) {
        mCaptureRenderProxy.addDisplayView(context, view);
    }

    /**
     * 移除显示视图
     *
     * @param view 带有索引的监听view
     */
    public void removeDisplayView(LVDisplayView view) {
        mCaptureRenderProxy.removeDisplayView(view);
    }

    /**
     * 移除显示视图
     *
     * @param userId 视图对应的userId
     */
    public void removeDisplayView(String userId) {
        mCaptureRenderProxy.removeDisplayView(userId);
    }

    /**
     * 配置暂停或恢复本地视频流推送
     *
     * @param isMute true: 暂停，false: 恢复
     */
    public void muteLocalVideo(boolean isMute) {
        // Only a flag: both sendVideoFrame overloads check it per frame and drop frames, while
        // capture itself continues.
        mMuteLocalVideo = isMute;
    }

    /**
     * 开启/关闭推拉流自适应旋转角度
     * @param enabled true:开启，false:关闭
     */
    public void enableVideoAutoRotation(boolean enabled) {
        mCaptureRenderProxy.enableVideoRotationAdaptation(enabled);
    }

    /**
     * 强制输出的视频在某角度上固定旋转。
     * @param rotation 视频旋转角度定义
     */
    public void setOutputVideoRotation(LVConstants.LVVideoRotation rotation) {
        mCaptureRenderProxy.setOutputVideoRotation(rotation.rotation());
    }

    /**
     * 强制本地预览视频角度固定旋转。
     * @param rotation 视频旋转角度定义
     */
    public void setLocalVideoRotation(LVConstants.LVVideoRotation rotation) {
        mCaptureRenderProxy.setLocalVideoRotation(rotation.rotation());
    }

    /**
     * 是否是纹理采集。有纹理采集，只能调用{@link #sendVideoFrame(int, int, int, float[], long, String)}
     *
     * @return 是否是纹理采集
     */
    public boolean isTextureInput() {
        return mTextureInput;
    }

    public LVBeautyManager getLVBeautyManager() {
        return mLVBeautyManager;
    }

    /**
     * 使用软件AEC
     *
     * @param isUseSoftwareAEC 是否使用软件AEC  true 软件，false 硬件
     */
    @Deprecated
    public void enableSoftwareAec(boolean isUseSoftwareAEC) {
        // true selects SOFTWARE and false HARDWARE.
        setAecMode((isUseSoftwareAEC) ? LVConstants.Audio3AMode.SOFTWARE : LVConstants.Audio3AMode.HARDWARE);
    }

    /**
     * 设置回声消除模式
     *
     * @param mode LVConstants.Audio3AMode.HARDWARE 硬件 LVConstants.Audio3AMode.SOFTWARE 软件
     */
    public void setAecMode(LVConstants.Audio3AMode mode) {
        // Without a bridge the mode is discarded, not stored for later.
        if(mRtcContext != null){
            mRtcContext.setAecMode(mode);
        }
    }

    /**
     * 使用软件NS
     *
     * @param isUseSoftwareNS 是否使用软件NS  true 软件，false 硬件
     */
    @Deprecated
    public void enableSoftwareNS(boolean isUseSoftwareNS) {
        setNsMode((isUseSoftwareNS) ? LVConstants.Audio3AMode.SOFTWARE : LVConstants.Audio3AMode.HARDWARE);
    }

    /**
     * 设置噪声抑制模式
     *
     * @param mode LVConstants.Audio3AMode.HARDWARE 硬件 LVConstants.Audio3AMode.SOFTWARE 软件
     */
    public void setNsMode(LVConstants.Audio3AMode mode) {
        // Same as setAecMode: dropped when no bridge exists.
        if (mRtcContext != null) {
            mRtcContext.setNsMode(mode);
        }
    }

    /**
     * 开始录制
     *
     * @param streamUserId 录制流的userId
     * @param filePath 存储的磁盘地址
     * @param type     录制类型.
     * @return 底层SDK未初始化时返回-1
     */
    public int startRecorder(String streamUserId, String filePath, LVConstants.LVRecordType type) {
        if (mRtcContext == null) {
            return -1;
        }
        // The record type is sent as its enum ordinal, so the declaration order of LVRecordType
        // determines the value the native side receives.
        return mRtcContext.startRecorder(streamUserId, filePath, type.ordinal());
    }

    /**
     * 停止录像
     */
    public int stopRecorder(String streamUserId) {
        if (mRtcContext == null) {
            return -1;
        }
        return mRtcContext.stopRecorder(streamUserId);
    }

    /**
     * 注册视频帧的回调函数
     *
     * @param callback
     */
    public void setVideoFrameCaptureCallback(LVVideoFrameCaptureCallback callback) {
        if(mCaptureRenderProxy!=null){
            mCaptureRenderProxy.setVideoFrameCaptureCallback(callback);
        }
    }

    /**
     * 设置网络探测content回调
     *
     * @param callback
     */
    public void setNetworkProbeCallback(LVRTCProbeNetworkCallback callback) {
        // The callback is stored in any case; the bridge is told to enable probe events only if it
        // already exists, and events are delivered through onNetworkProbeContent on the main
        // thread.
        mProbeNetworkCallback = callback;
        if (mRtcContext != null) {
            mRtcContext.setEdgeControllerCallback();
        }
    }

    /**
     * 发送房间消息。
     *
     * @param msg
     * @return 底层SDK未初始化时返回-1
     */
    public int sendRoomMessage(String msg) {
        if (null == mRtcContext) {
            return -1;
        }
        // Incoming messages are delivered through the listener's onReceiveRoomMessage.
        return mRtcContext.sendRoomMessage(msg);
    }

    /**
     * 设置录音音量
     *
     * @param volume 录音音量
     * @return 底层SDK未初始化时返回-1
     */
    public int adjustRecordingSignalVolume(int volume) {
        roomLog("adjustRecordingSignalVolume="+volume);
        // -1 means no bridge; otherwise the native return value is passed through.
        if (null != mRtcContext) {
            return mRtcContext.adjustRecordingSignalVolume(volume);
        }
        return -1;
    }

    /**
     * 停止接收指定视频流。
     * @param uid
     * @param stop true: 停接; false: 恢复
     * @return 底层SDK未初始化时返回-1
     */
    public int muteRemoteVideoStream(String uid, boolean stop) {
        roomLog("muteRemoteVideoStream: " + uid + " - " + stop);
        if (null != mRtcContext) {
            return mRtcContext.muteRemoteVideoStream(uid, stop);
        }
        return -1;
    }

    /**
     * 停止接收指定音频流。
     * @param uid
     * @param stop true: 停接; false: 恢复
     * @return 底层SDK未初始化时返回-1
     */
    public int muteRemoteAudioStream(String uid, boolean stop) {
        roomLog("muteRemoteAudioStream: " + uid + " - " + stop);
        if (null != mRtcContext) {
            return mRtcContext.muteRemoteAudioStream(uid, stop);
        }
        return -1;
    }
    /**
     * 自动同步麦克风状态。
     * @param auto_sync 是否需要自动同步麦克风状态;
     * @return 底层SDK未初始化时返回-1
     */
    public int autoSyncMicrophoneState(boolean auto_sync) {
        roomLog("autoSyncMicrophoneState: " + auto_sync);
        if (null != mRtcContext) {
            return mRtcContext.autoSyncMicrophoneState(auto_sync);
        }
        return -1;
    }

    /**
     * 获取 IP 信息
     */
    private void requestIpInfo() {
        // Each call issues one lookup and re-posts itself on mHandler an hour later, so the
        // refresh repeats until unInitSDK clears the handler.
        roomLog("requestIpInfo  request start.");
        LVNetHelper.requestIpInfo((response, e) -> {
            roomLog("requestIpInfo  onResponse  ipInfo:" + (response == null ? "" : response.toString()));
            // A null response keeps the previous info; the comparison is by reference, so every
            // new response object is pushed to an existing bridge.
            if (response != null) {
                boolean isNeedUpdate = response != mIpInfo;
                mIpInfo = response;
                if (mRtcContext != null && isNeedUpdate) {
                    // 设置ip 信息
                    mRtcContext.setIpInfo(mIpInfo);
                }
            }
        });
        // 延迟一个小时更新一次
        mHandler.postDelayed(this::requestIpInfo, 3600000L);
    }

    /**
     * 初始化LVJNIBridge，拿到mRtcContext
     */
    private void initLiveRoom() {

        // 找到Log 输出的路径
        String logPath = null;
        // The log directory may be null, in which case the bridge receives a null log path.
        File file = LVFileUtils.getLogFileDir(mAppContext);
        if (file != null)
            logPath = file.getAbsolutePath();
        roomLog("initLiveRoom   findLogPath  path: " + logPath);

        // The listener is attached right after construction so no native event is missed, and
        // cached IP info is applied at once.
        mRtcContext = new LVJNIBridge(mAppContext, sLogLevel, logPath);
        mRtcContext.setListener(new LVEventListenerImpl());
        if (mIpInfo != null) {
            mRtcContext.setIpInfo(mIpInfo);
        }

        // The decoder pushes mixed audio through the same bridge, reports progress back to this
        // engine, and the proxy gets the bridge for sending captured frames.
        mAudioDecoder = new LVAudioDecoder(mAppContext, mRtcContext);
        ((LVAudioDecoder)mAudioDecoder).setDecoderCallback(this);
        mCaptureRenderProxy.setRtcContext(mRtcContext);
    }

    private void requestAuth(String appId, String appSign, boolean ifNeedLogin, LVResultCallback1<Integer> callback) {
        roomLog("requestAuth  appId: " + appId + ", callback: " + callback );
        // An empty appId or appSign yields 1000 without contacting the native side.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSign)) {
            doOnInitResult(callback, 1000);
            return;
        }

        // Already authenticated: reports 0 without another native round trip.
        if (!needAuth()) {
            doOnInitResult(callback, 0);
            return;
        }

        // Carries iso_cc and user_id; org.json's put removes the key for a null value, so an unset
        // country code or user id is left out.
        JSONObject extra =new JSONObject();
        try {
            extra.put("iso_cc",mIsoCC);
            extra.put("user_id",mUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // mAuthResult is updated before calling back, so needAuth already reflects the new result
        // when the caller's callback runs.
        mRtcContext.auth(appId,appSign, extra,(Integer result)->{
            mAuthResult = result;
            roomLog("onResult: " + result );
            if(ifNeedLogin) doOnInitResult(callback, result);
        });
    }

    /**
     * Builds the enter-room parameters from the fields set by loginRoom and the earlier setters.
     */
    private boolean doEnterRoom(boolean isAudio) {
        if (mRtcContext == null) {
            return false;
        }

        // 将参数写入  LVEnterRoomParams 中
        LVEnterRoomParams params = new LVEnterRoomParams();
        params.setRoomId(mAppRoomId);
        params.setHost(mIsHost);
        params.setUserId(mUserId);
        params.setAudioOnly(isAudio);
        params.setEncoderFlag(mUseSoftwareVideoEncoder);
        params.setDecoderFlag(mUseSoftwareVideoDecoder);
        params.setSignalTimeoutSec(mTimeoutSignalSecExternal);
        params.setMediaTimeoutSec(mTimeoutMediaSecExternal);
        // The external audio config is sent only while external input is enabled; otherwise null
        // is passed.
        if (mExternalAudioInputEnabled) {
            // 外部音频采集.
            params.setExternalAudioConfig(mExternalAudioConfig);
        }else {
            params.setExternalAudioConfig(null);
        }
        roomLog("enterRoom params: " + params.toString());

        // The stored audio model is applied just before entering, covering a setAudioModel call
        // made before the bridge existed.
        mRtcContext.setAudioModel(mAudioModel);
        roomLog("mAudioModel: "+mAudioModel);
        boolean ret = mRtcContext.enterRoom(params);
        // 进入房间后将音视频参数设置给引擎
        setEngineAVConfigMayModify();
        roomLog("enterRoom av config: " + mAVConfig.toString());
        return ret;
    }

    private boolean mExternalAudioInputEnabled = false;
    private LVExternalAudioConfig mExternalAudioConfig = new LVExternalAudioConfig();
    /**
     * Called on construction and by resetData, so each room starts with external audio disabled
     * and a default config.
     */
    private void resetAudioConfig() {
        mExternalAudioInputEnabled = false;
        mExternalAudioConfig = new LVExternalAudioConfig();
    }

    /**
     * Called only from a successful enter-room result on the main thread; the null checks keep
     * repeated successful logins from registering a receiver twice.
     */
    private void registerReceiver() {
        if (mHeadsetReceiver == null) {
            mHeadsetReceiver = new LVHeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            // Covers wired headset plugging and Bluetooth headset connection changes.
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            try {
                mAppContext.registerReceiver(mHeadsetReceiver, filter);
            } catch (Exception e) {
                Logging.e(TAG, (e != null)
                        ? e.getMessage() : "Register LVHeadsetReceiver failed.");
                // Clearing the field on failure keeps unRegisterReceiver from unregistering a
                // receiver that was never registered.
                mHeadsetReceiver = null;
            }
        }

        if (mPhoneReceiver == null) {
            // The phone receiver mutes output during calls through TelephoneReceiverCallbackImpl.
            mPhoneReceiver = new LVTelephoneReceiver(mAppContext, new TelephoneReceiverCallbackImpl());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            try {
                mAppContext.registerReceiver(mPhoneReceiver, intentFilter);
            } catch (Exception e) {
                Logging.e(TAG, (e != null)
                        ? e.getMessage() : "Register LVTelephoneReceiver failed.");
                mPhoneReceiver = null;
            }
        }
    }

    /**
     * Fields are nulled after unregistering, so repeated calls from logout and unInitSDK skip
     * receivers already removed.
     */
    private void unRegisterReceiver() {
        if (mHeadsetReceiver != null) {
            mAppContext.unregisterReceiver(mHeadsetReceiver);
            mHeadsetReceiver = null;
        }

        if (mPhoneReceiver != null) {
            mAppContext.unregisterReceiver(mPhoneReceiver);
            mPhoneReceiver = null;
        }
    }


    private void resetAVConfig() {
        mAVConfig = new LVAVConfig(2);
    }

    /**
     * Clears callbacks, room, user and external audio settings, but leaves the bridge, auth
     * result, codec flags, audio model and AV config in place.
     */
    private void resetData() {
        mLiveRoomCallback = null;
        mLoginCallback = null;

        mAppRoomId = null;

        mUserId = null;
        mIsHost = false;

        resetAudioConfig();
    }

    /**
     * A null callback is ignored; otherwise the result is delivered on the main thread.
     */
    private void doOnInitResult(LVResultCallback1<Integer> callback, int result) {
        if (callback == null) {
            return;
        }
        mHandler.post(() -> callback.onResult(result));
    }

    /**
     * Receivers are registered after the app's callback runs and only for result 0, on the main
     * thread.
     */
    private void doOnEnterRoomResult(LVResultCallback2<Integer, ArrayList<LVUser>> callback, int result, ArrayList<LVUser> users) {
        if (callback == null) {
            return;
        }
        mHandler.post(() -> {
            callback.onResult(result, users);
            if (result == 0) {
                registerReceiver();
            }
        });
    }

    private void doOnAddMember(LVRTCCallback callback, LVUser user) {
        if (callback == null) {
            return;
        }

        mHandler.post(() -> callback.onAddRemoter(user));
    }

    private void doOnRemoveMember(LVRTCCallback callback, String uid) {
        if (callback == null) {
            return;
        }

        mHandler.post(() -> callback.onDeleteRemoter(uid));
    }

    private void doOnKickOff(LVRTCCallback callback, int code, String roomId) {
        if (callback == null) {
            return;
        }

        mHandler.post(() -> callback.onKickOff(code, roomId));
    }

    private void doOnExitRoomComplete(LVResultCallback1<Integer> callback) {
        if (callback == null) {
            return;
        }

        mHandler.post(() -> callback.onResult(0));
    }

    private void doOnRoomDisconnect(LVRTCCallback callback, int code) {
        if (callback == null) {
            return;
        }

        mHandler.post(() -> callback.onRoomDisconnected(code));
    }

    private void doOnRoomReconnected(LVRTCCallback callback) {
        if (callback == null) {
            return;
        }

        mHandler.post(callback::onRoomReconnected);
    }

    private void doOnPublishStateUpdate(LVRTCCallback callback, String uid, int code) {
        if (callback == null) {
            return;
        }

        // The user id is not forwarded; the app receives only the state code.
        mHandler.post(() -> callback.onPublishStateUpdate(code));
    }

    private void doOnPlayStateUpdate(LVRTCCallback callback, String roomId, String uid, int code) {
        if (callback == null) {
            return;
        }

        // The room id is dropped and the arguments reach the app as code, then uid.
        mHandler.post(() -> callback.onPlayStateUpdate(code, uid));
    }

    private void doOnMixerResult(LVRTCCallback callback, boolean success) {
        if (callback == null) {
            return;
        }

        mHandler.post(() -> callback.onMixComplete(success));
    }


    //------------------------ 将音视频参数设置给引擎层 ---------------------------
    @SuppressLint("WrongConstant")
    private void setEngineAVConfigMayModify() {
        // Before a successful auth the config stays only in mAVConfig; doEnterRoom applies it
        // later.
        if (mRtcContext != null && !needAuth()) {
            mRtcContext.setAVConfig(mAVConfig);
        }
    }

    /*--------------------------------------------------------------------------------------------*/
    // ---------   事件回调
    /*--------------------------------------------------------------------------------------------*/
    // rtc 对外打印日志
    private final LVResultCallback2<String, String> mRtcLogCallback = (tag, log) -> {
        // Every roomLog message goes to Logging at debug level under the given tag.
        Logging.d(tag, log);
    };

    // rtc外部打印日志用
    private void roomLog(String log) {
        mRtcLogCallback.onResult(LVRTCEngine.class.getSimpleName(), log);
    }

    /**
     * explain: 本地是否需要auth 认证
     */
    private boolean needAuth(){
        // True for the initial -1 and for any nonzero auth result.
        return mAuthResult != 0;
    }

    private final class TelephoneReceiverCallbackImpl implements LVTelephoneReceiver.TelephoneReceiverCallback {
        @Override
        public void onPhoneStateChange(int state) {
            // Ringing and off-hook force output mute; idle restores the app's own choice. Example:
            // enableMic(true) stores mute false, a ringing call sets mute true, and hanging up
            // sets it back to false.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // 没有电话状态
                    roomLog("没有电话操作");
                    if (mRtcContext != null) {
                        mRtcContext.setOutPutMute(mIsOutPutMute);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 电话铃响起
                    roomLog("电话铃响起");
                    if (mRtcContext != null) {
                        mRtcContext.setOutPutMute(true);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 正在接/打电话
                    roomLog("正在接/打电话");
                    if (mRtcContext != null) {
                        mRtcContext.setOutPutMute(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 接受liveRoom 事件回调
     */
    private final class LVEventListenerImpl implements LVEventListener {

        /**
         * Not posted to mHandler, so onReceivedFirstVideoFrame and onDrawFrame run on the thread
         * the bridge calls from; the callback is read once into a local so a concurrent logout
         * cannot null it between check and use.
         */
        @Override
        public long onDisplayFrame(ByteBuffer dataOut, int width, int height, int stride, String uid, String SEI) {
            // 获取自身变量 判空
            LVRTCCallback callback = mLiveRoomCallback;
            synchronized (LVRTCEngine.this) {
                // The first frame for a uid stores true and fires the notification; later frames
                // find the entry and skip it until the entry is removed.
                if (firstFrameNotifyMap.get(uid) == null) {
                    firstFrameNotifyMap.put(uid, true);
                    // 回调数据首帧呈现
                    if (callback != null)
                        callback.onReceivedFirstVideoFrame(uid, "");
                }
            }
            // The proxy renders the frame into its display views before the app sees it; without
            // an app callback the method returns 0.
            mCaptureRenderProxy.onDisplayFrame(dataOut, width, height, stride, uid, SEI);
            if (callback != null)
                return callback.onDrawFrame(dataOut, width, height, stride, uid, SEI);
            return 0;
        }

        @Override
        public void onAddMember(LVUser user) {
            // Dereferences user, so the native side must never pass null here.
            roomLog("onAddMember userId = " + user.userId);
            doOnAddMember(mLiveRoomCallback, user);
        }

        @Override
        public void onRemoveMember(String userId) {
            roomLog("onRemoveMember  userId=" + userId);
            doOnRemoveMember(mLiveRoomCallback, userId);
            // Dropping the entry lets a returning user trigger the first-frame callback again.
            synchronized (LVRTCEngine.this) {
                firstFrameNotifyMap.remove(userId);
            }
        }

        @Override
        public void onKickOff(int code, String roomId) {
            roomLog("onKickOff reason=" + code + ", roomId=" + roomId);

            doOnKickOff(mLiveRoomCallback, code, roomId);
        }

        @Override
        public void onEnterRoomComplete(int code, ArrayList<LVUser> users) {
            roomLog("onEnterRoomComplete  result=" + code + ", uids=" + (users != null ? users.toString() : "null"));

            // Any nonzero native code is reported as 2002; 0 passes through.
            int resultCode = 0;
            if (code != 0) {
                resultCode = 2002;
            }

            doOnEnterRoomResult(mLoginCallback, resultCode, users);
            // Remote members are announced only on success with a non-null list, each posted after
            // the login result, so the app sees the result before the onAddRemoter calls.
            if (mLiveRoomCallback != null && code == 0 && users != null) {
                for (int i = 0; i < users.size(); i++) {
                    doOnAddMember(mLiveRoomCallback, users.get(i));
                }
            }
        }

        @Override
        public void onExitRoomComplete() {
            roomLog("onExitRoomComplete");
            // Uses the callback stored by logoutRoom; nothing is posted if none was given.
            doOnExitRoomComplete(mLogoutRoomCallback);
        }

        @Override
        public void onRoomDisconnect(int code) {
            roomLog("onRoomDisconnect  result=" + code);

            // Native 1 maps to 3001, 2 to 3000, and any other code to 10000.
            int error = 10000;
            if (code == 1) {
                error = 3001;
            } else if (code == 2) {
                error = 3000;
            }
            doOnRoomDisconnect(mLiveRoomCallback, error);
        }

        @Override
        public void onRoomReconnected() {
            roomLog("onRoomReconnected");
            doOnRoomReconnected(mLiveRoomCallback);
        }

        @Override
        public void onPublishQualityUpdate(LVVideoStatistic channelStatistic) {
            // Quality updates are delivered directly on the calling thread, not via mHandler.
            if (mLiveRoomCallback != null) {
                mLiveRoomCallback.onPublishQualityUpdate(channelStatistic);
            }
        }

        @Override
        public void onPublishStateUpdate(String userId, int code) {
            roomLog("onPublishStateUpdate   userId=" + userId + ",  code=" + code);

            doOnPublishStateUpdate(mLiveRoomCallback, userId, code);
        }

        @Override
        public void onPlayQualityUpdate(LVVideoStatistic trackStatistic, String uid) {
            if (mLiveRoomCallback != null) {
                mLiveRoomCallback.onPlayQualityUpdate(trackStatistic, uid);
            }
        }

        @Override
        public void onAudioRecordFrame(ByteBuffer data, int sampleRate, int channels, int samplesPerCall, int sampleType, LVConstants.AudioRecordType type) {
            if (mLiveRoomCallback != null) {
                // The buffer's remaining byte count is passed as its length, so the buffer's
                // position must mark the start of the audio data.
                mLiveRoomCallback.onAudioMixStream(data, data.remaining(), sampleRate, channels, samplesPerCall, type);
            }
        }

        @Override
        public void onReceivedFirstAudioFrame(String userId) {
            // 获取自身变量 判空
            LVRTCCallback callback = mLiveRoomCallback;
            if (callback != null)
                callback.onReceivedFirstAudioFrame(userId, "");
        }

        @Override
        public void onAudioVolume(ArrayList<LVAudioVolume> volumes) {
            if (mLiveRoomCallback != null && volumes != null) {
                mLiveRoomCallback.onAudioVolumeUpdate(volumes);
            }
        }

        @Override
        public void onPlayStateUpdate(String roomId, String uid, int code) {
            roomLog("onPlayStateUpdate   userId=" + uid + ",  code=" + code);

            doOnPlayStateUpdate(mLiveRoomCallback, roomId, uid, code);
        }

        // 在主线程切换音频模式
        @Override
        public void onAudioModeChange(int audioMode) {
            roomLog("onAudioModeChange   call.  mode:" + audioMode);
           // The audio mode switch is posted so LVAudioManager is changed on the main thread.
           if(mHandler != null){
               mHandler.post(() -> LVAudioManager.getInstance(mAppContext).changeAudioMode(audioMode));
           }
        }

        @Override
        public void onError(int code) {
            roomLog("onError, code: " + code);
            // Reads mLiveRoomCallback when the post runs, not when the error arrives, so an error
            // posted just before logout finds no callback.
            mHandler.post(()->{
                if (mLiveRoomCallback != null) {
                    mLiveRoomCallback.onError(code);
                }
            });
        }
        // 接受房间消息
        @Override
        public void onReceiveRoomMessage(String userid, String msg) {
            mHandler.post(() -> {
                LVRTCCallback callback = mLiveRoomCallback;
                if (callback != null) {
                    callback.onReceiveRoomMessage(userid, msg);
                }
            });
        }

        @Override
        public void onMicphoneEnabled(String userid, boolean enabled) {
            roomLog("onMicphoneEnabled, userId: " + userid + " enabled:"+enabled);
            mHandler.post(() -> {
                LVRTCCallback callback = mLiveRoomCallback;
                if (callback != null) {
                    callback.onMicphoneEnabled(userid, enabled);
                }
            });
        }

        @Override
        public void onNetworkProbeContent(LVNetworkProbeContent content) {
            // content must be non-null because its rtt is logged before posting.
            roomLog("onNetworkProbeContent rtt:" + content.rtt);

            mHandler.post(() -> {
                LVRTCProbeNetworkCallback callback = mProbeNetworkCallback;
                if (callback != null) {
                    callback.onNetworkProbeContent(content);
                }
            });
        }
    }

    /**
     * Set by setNetworkProbeCallback and not cleared by resetData, so probe events keep reaching
     * it across rooms.
     */
    private LVRTCProbeNetworkCallback mProbeNetworkCallback = null;

    @Override
    public void audioMixerCurrentPlayingTime(int msec) {
        if(mLiveRoomCallback!=null){
            mLiveRoomCallback.onAudioMixerPlayerProgress(msec);
        }
    }
    @Override
    public void audioMixerPlayerDidFinished() {
        // Reports the end of playback to the app on the decoder's thread.
        if(mLiveRoomCallback!=null){
            mLiveRoomCallback.onAudioMixerPlayerFinish();
        }
    }

}

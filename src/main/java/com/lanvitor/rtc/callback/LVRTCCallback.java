package com.lanvitor.rtc.callback;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * rtc回调
 */
public interface LVRTCCallback {

    /**
     * 视频帧渲染回调
     *
     * @param yuvBuffer
     * @param yuvWidth
     * @param yuvHeight
     * @param strideY
     * @param userId
     * @param sei
     * @return 需要返回当前帧显示的时间戳
     */
    long onDrawFrame(ByteBuffer yuvBuffer, int yuvWidth, int yuvHeight, int strideY, String userId, String sei);

    /**
     * 远端视频开始播放回调
     *
     * @param userId
     * @param streamId
     */
    default void onReceivedFirstVideoFrame(String userId, String streamId) {

    }

    /**
     * 远端音频开始播放回调
     *
     * @param userId
     * @param streamId
     */
    default void onReceivedFirstAudioFrame(String userId, String streamId) {

    }

    /**
     * 房间有人进入回调
     *
     * @param user
     */
    void onAddRemoter(LVUser user);

    /**
     * 房间有人离开回调
     *
     * @param userId
     */
    void onDeleteRemoter(String userId);

    /**
     * 被踢出房间回调
     *
     * @param code
     * @param roomId
     */
    void onKickOff(int code, String roomId);

    /**
     * 房间掉线回调
     *
     * @param reason
     */
    void onRoomDisconnected(int reason);

    /**
     * 房间重连成功回调
     */
    void onRoomReconnected();

    /**
     * 合流完成回调
     */
    void onMixComplete(boolean complete);

    /**
     * 上行视频数据推送状态更新回调
     *
     * @param status
     */
    void onPublishQualityUpdate(LVVideoStatistic status);

    /**
     * 发布流状态回调
     *
     * @param status 发布状态事件
     */
    void onPublishStateUpdate(int status);

    /**
     * 下行视频数据接收状态更新回调
     *
     * @param status
     * @param userid
     */
    void onPlayQualityUpdate(LVVideoStatistic status, String userid);

    /**
     * 拉取流状态回调
     *
     * @param status 拉流状态事件
     * @param userId 拉流失败id
     */
    void onPlayStateUpdate(int status, String userId);

    /**
     * 混音数据回调
     *
     * @param buf
     * @param size
     * @param sampleRate
     * @param channels
     * @param samplesPerCall
     * @param audioRecordType
     */
    void onAudioMixStream(ByteBuffer buf, int size, int sampleRate, int channels, int samplesPerCall, LVConstants.AudioRecordType audioRecordType);

    /**
     * 播放音量更新回调
     *
     * @param audioVolumes
     */
    void onAudioVolumeUpdate(ArrayList<LVAudioVolume> audioVolumes);

    /**
     * 退出房间成功回调
     */
    void onExitRoomComplete();

    /**
     * 推流sei
     *
     * @return 推流时附加的sei信息
     */
    String onMediaSideInfoInPublishVideoFrame();

    /**
     * 错误回调
     *
     * @param code
     */
    void onError(int code);

    /**
     * 当前伴音播放进度
     *
     * @param timeInMs
     */
    default void onAudioMixerPlayerProgress(int timeInMs) {

    }

    /**
     * 伴音播放结束回调
     */
    default void onAudioMixerPlayerFinish() {

    }

    /**
     * 收到房间消息
     *
     * @param userId
     * @param message
     */
    default void onReceiveRoomMessage(String userId, String message) {

    }

    /**
     * 麦克风打开停止
     *
     * @param userId
     * @param enabled
     */
    default void onMicphoneEnabled(String userId, boolean enabled) {

    }
}

/*
 * Declares the callbacks through which room events reach a listener: member joins and leaves,
 * kick-off, room entry, exit, disconnect and reconnect, publish and play quality and state,
 * captured audio frames, volumes, decoded video frames, room messages, microphone changes, errors
 * and network probe results.
 */
package com.lanvitor.rtc.internal.listener;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVNetworkProbeContent;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public interface LVEventListener {
    void onAddMember(LVUser user);

    void onRemoveMember(String uid);

    void onKickOff(int reason, String roomId);

    void onEnterRoomComplete(int retCode, ArrayList<LVUser> members);

    // exit room success
    void onExitRoomComplete();

    // disconnect
    void onRoomDisconnect(int reason);

    void onRoomReconnected();

    void onPublishQualityUpdate(LVVideoStatistic statistics);

    void onPublishStateUpdate(String uid, int code);

    void onPlayQualityUpdate(LVVideoStatistic statistics, String uid);

    void onAudioRecordFrame(ByteBuffer data, int sampleRate, int channels, int samplesPerCall, int sampleType, LVConstants.AudioRecordType streamType);

    void onAudioVolume(ArrayList<LVAudioVolume> volumes);

    void onPlayStateUpdate(String roomId, String uid, int code);

    void onAudioModeChange(int mode);

    void onError(int errorCode);

    void onReceivedFirstAudioFrame(String uid);

    /**
     * The only callback here that returns a value; each call carries one decoded frame with its
     * width, height, luma stride, sender uid and SEI string.
     */
    long onDisplayFrame(ByteBuffer data, int width, int height, int strideY, String uid, String sei);

    void onReceiveRoomMessage(String uid, String message);

    void onMicphoneEnabled(String uid, boolean enabled);

    void onNetworkProbeContent(LVNetworkProbeContent content);
}

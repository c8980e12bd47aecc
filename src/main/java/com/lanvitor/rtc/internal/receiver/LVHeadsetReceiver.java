/*
 * Turns the speakerphone off when a wired or Bluetooth headset connects and back on when it
 * disconnects. Each broadcast is mapped to a connected flag, and LVAudioManager receives its
 * inverse. Bluetooth intermediate states and unrelated actions return early.
 */
package com.lanvitor.rtc.internal.receiver;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvitor.rtc.internal.src.Logging;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

/**
 * 有线/蓝牙耳机连接时关闭扬声器外放, 断开时恢复外放.
 */
public class LVHeadsetReceiver extends BroadcastReceiver {

    private static final String TAG = "LVHeadsetReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean connected;
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Wired plug broadcasts carry state 1 for plugged and 0 for unplugged; a missing extra
            // counts as unplugged.
            connected = intent.getIntExtra("state", 0) == 1;
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            // Connecting and disconnecting are transient states, so only the two final states
            // change the audio route.
            if (state != BluetoothProfile.STATE_CONNECTED && state != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
            connected = state == BluetoothProfile.STATE_CONNECTED;
        } else {
            return;
        }
        // 注册时收到的粘性广播只反映当前状态: 已连接时才切走扬声器, 不改变用户的选择
        if (isInitialStickyBroadcast() && !connected) {
            return;
        }
        Logging.d(TAG, action + " connected: " + connected);
        LVAudioManager.getInstance(context).setSpeakerphoneOn(!connected);
    }
}

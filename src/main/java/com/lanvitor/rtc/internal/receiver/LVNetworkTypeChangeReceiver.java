/*
 * Singleton receiver that tracks the type of the active network and reports changes to one
 * callback. register records the current type and listens for connectivity broadcasts; each
 * broadcast reads the type again and compares it with the last one. All entry points are
 * synchronized on the instance.
 */
package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class LVNetworkTypeChangeReceiver extends BroadcastReceiver {

    private static final LVNetworkTypeChangeReceiver sInstance = new LVNetworkTypeChangeReceiver();

    private Context mContext;
    private OnNetworkTypeChangeCallback mCallback;
    private int mType; // 未连接为 -1

    private LVNetworkTypeChangeReceiver() {
    }

    public static LVNetworkTypeChangeReceiver getInstance() {
        return sInstance;
    }

    public synchronized void register(Context context, OnNetworkTypeChangeCallback callback) {
        // Any earlier registration is dropped first, so at most one is active and the new callback
        // replaces the old one.
        unregister();
        // The application context outlives activities, so this singleton does not keep an activity
        // alive.
        mContext = context.getApplicationContext();
        mCallback = callback;
        // The baseline is read before registering, so the sticky broadcast delivered on
        // registration finds no change and calls nothing.
        mType = readType();
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void unregister() {
        if (mContext != null) {
            mContext.unregisterReceiver(this);
            mContext = null;
        }
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive after unregister are ignored.
        if (mContext == null) {
            return;
        }
        int old = mType;
        mType = readType();
        // A change of sign reports the connection state, e.g. -1 to a Wi-Fi type reports true. A
        // change between two non-negative types, such as Wi-Fi to mobile, reports a type change.
        if ((old < 0) != (mType < 0)) {
            mCallback.onNetworkStateUpdate(mType >= 0);
        } else if (mType != old) {
            mCallback.onNetworkTypeChanged();
        }
    }

    private int readType() {
        NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that exists but is not connected counts as -1, the same as having no network.
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public interface OnNetworkTypeChangeCallback {
        void onNetworkTypeChanged();

        void onNetworkStateUpdate(boolean isConnection);
    }
}

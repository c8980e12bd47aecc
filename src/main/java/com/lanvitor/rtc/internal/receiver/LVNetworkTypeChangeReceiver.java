package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvitor.rtc.internal.src.Logging;

/**
 * 监听网络连接和网络类型的变化.
 */
public class LVNetworkTypeChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "LVNetworkTypeChange";
    private static final LVNetworkTypeChangeReceiver sInstance = new LVNetworkTypeChangeReceiver();

    private Context mContext;
    private OnNetworkTypeChangeCallback mCallback;
    private boolean mConnected;
    private int mType = -1;

    private LVNetworkTypeChangeReceiver() {
    }

    public static LVNetworkTypeChangeReceiver getInstance() {
        return sInstance;
    }

    /**
     * 注册时记录当前网络状态, 之后每次变化通知 callback.
     */
    public synchronized void register(Context context, OnNetworkTypeChangeCallback callback) {
        unregister();
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCallback = callback;
        readState();
        mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        Logging.d(TAG, "register, connected: " + mConnected + ", type: " + mType);
    }

    public synchronized void unregister() {
        if (mContext == null) {
            return;
        }
        mContext.unregisterReceiver(this);
        mContext = null;
        mCallback = null;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (mContext == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        boolean wasConnected = mConnected;
        int oldType = mType;
        readState();
        Logging.d(TAG, "onReceive, connected: " + mConnected + ", type: " + mType);
        if (mConnected != wasConnected) {
            mCallback.onNetworkStateUpdate(mConnected);
        } else if (mConnected && mType != oldType) {
            mCallback.onNetworkTypeChanged();
        }
    }

    private void readState() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        mConnected = info != null && info.isConnected();
        mType = mConnected ? info.getType() : -1;
    }

    public interface OnNetworkTypeChangeCallback {
        void onNetworkTypeChanged();

        void onNetworkStateUpdate(boolean isConnection);
    }
}

/*
 * Listens for phone-state broadcasts and reports the current call state to a callback. On each
 * phone-state-changed action it reads the state from the TelephonyManager obtained in the
 * constructor, not from the intent extras, and passes it to onPhoneStateChange. Every other action
 * is ignored.
 */
package com.lanvitor.rtc.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvitor.rtc.internal.src.Logging;

public class LVTelephoneReceiver extends BroadcastReceiver {

    private TelephoneReceiverCallback mCallback;
    private TelephonyManager mTelephonyManager;

    public LVTelephoneReceiver(Context context, TelephoneReceiverCallback callback) {
        mCallback = callback;
        // With a null context the manager stays null, so onReceive later drops every phone-state
        // broadcast.
        if (context != null)
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            String action = intent.getAction();
            Logging.e("phone_test", " action: " + action);
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                if (mTelephonyManager == null) {
                    return;
                }
                int state = mTelephonyManager.getCallState();
                Logging.e("phone_test", " phone state: " + state);
                if (mCallback != null) {
                    mCallback.onPhoneStateChange(state);
                }
            }
        }
    }

    public interface TelephoneReceiverCallback {
        void onPhoneStateChange(int phoneState);
    }
}

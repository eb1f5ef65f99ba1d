/*
 * Forwards screen-on, screen-off and user-present broadcasts to a single static listener as the
 * Listener codes 1, 2 and 3. Other actions are ignored, and so is every broadcast once the
 * listener is gone.
 */
package com.calnotix.livewp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Description:屏幕锁定的广播接收器
 */
public class ScreenLockReceiver extends BroadcastReceiver {
    /**
     * Held weakly, so registering a listener does not keep it alive. Once it is collected,
     * broadcasts are dropped until setListener is called again.
     */
    private static WeakReference<Listener> sListener;

    /**
     * Replaces any previous listener, so only the most recent one receives events.
     */
    public static void setListener(Listener listener) {
        sListener = new WeakReference<>(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (sListener != null) {
            Listener listener = sListener.get();
            if (listener != null) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        listener.onScreenState(Listener.SCREEN_ON);
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        listener.onScreenState(Listener.SCREEN_OFF);
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        listener.onScreenState(Listener.USER_PRESENT);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public interface Listener {
        int SCREEN_ON = 0x01;
        int SCREEN_OFF = 0x02;
        int USER_PRESENT = 0x03;

        void onScreenState(int state);
    }
}

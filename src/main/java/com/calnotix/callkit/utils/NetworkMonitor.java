/*
 * Caches the connection type and notifies registered listeners when a connectivity broadcast
 * changes it. init stores the application context, seeds networkType and registers a receiver for
 * CONNECTIVITY_ACTION. Each broadcast recomputes the type through currentType and calls the
 * listeners only when the type differs from the cached value. isAvailable ignores the cache and
 * asks the system every time. Before init, currentType has no context and reports TYPE_NONE.
 */
package com.calnotix.callkit.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity. Types TYPE_WIFI and TYPE_MOBILE mean connected.
 */
public class NetworkMonitor {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_WIFI = 100;
    public static final int TYPE_MOBILE = 101;

    public interface Listener {
        void onNetworkChanged(int networkType);
    }

    /**
     * Copy-on-write lets a listener be added while the receiver is iterating, with no
     * ConcurrentModificationException.
     */
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static Context appContext;
    private static int networkType = TYPE_NONE;

    /**
     * Only the first call registers the receiver.
     */
    public static void init(Context context) {
        if (appContext != null) {
            return;
        }
        // The application context is kept because the receiver stays registered for the whole
        // process and must not hold an activity.
        appContext = context.getApplicationContext();
        networkType = currentType();
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = currentType();
                // Repeated broadcasts for the same state, such as WIFI followed by WIFI, stop
                // here. A switch from WIFI to MOBILE notifies the listeners once, with 101.
                if (type != networkType) {
                    networkType = type;
                    for (Listener listener : listeners) {
                        listener.onNetworkChanged(type);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public static boolean isAvailable() {
        int type = currentType();
        return type == TYPE_WIFI || type == TYPE_MOBILE;
    }

    private static int currentType() {
        ConnectivityManager manager = appContext == null ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Any connected network that is not Wi-Fi, Ethernet for example, is reported as
        // TYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? TYPE_WIFI : TYPE_MOBILE;
    }
}

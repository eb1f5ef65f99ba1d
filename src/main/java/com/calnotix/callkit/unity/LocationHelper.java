/*
 * Keeps the last known device location in GlobalState and CallKitPrefs by listening for passive
 * location updates on a background thread. init builds one LocationTracker, which restores the
 * saved coordinates and posts a poller to its own HandlerThread. The poller registers the listener
 * once a location permission is granted and the network or GPS provider is on, and otherwise
 * re-posts itself every five minutes. Each fix overwrites both stores, and a disabled provider
 * schedules another poll ten seconds later.
 */
package com.calnotix.callkit.unity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.calnotix.callkit.prefs.CallKitPrefs;

public class LocationHelper {

    /**
     * Created by the first init; later calls keep that tracker.
     */
    static LocationTracker tracker;

    public static void init(Context context) {
        if (tracker == null) {
            tracker = new LocationTracker(context);
        }
    }

    static class LocationTracker {

        /**
         * Only index 0, the passive provider, is ever registered; the array length only feeds the
         * permission count.
         */
        static final String[] PROVIDERS = new String[]{
                LocationManager.PASSIVE_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER
        };

        Context appContext;
        LocationManager locationManager;
        Handler handler;

        // Registers for passive updates once permission is granted and a provider is on, otherwise retries later
        Runnable locationPoller = new Runnable() {
            @Override
            public void run() {
                try {
                    int pid = android.os.Process.myPid();
                    int uid = android.os.Process.myUid();
                    int providerCount = 0;
                    if (appContext.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED) {
                        // providerCount is only tested against zero: fine permission gives 3,
                        // coarse permission 1, neither 0.
                        providerCount = PROVIDERS.length;
                    } else if (appContext.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED) {
                        providerCount = 1;
                    }
                    if (providerCount > 0 && (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                            || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                        // Updates come at most every 300000 ms (five minutes) and only after 10
                        // metres of movement.
                        locationManager.requestLocationUpdates(PROVIDERS[0], 5 * 60 * 1000L, 10F, locationListener);
                    } else {
                        handler.postDelayed(locationPoller, 5 * 60 * 1000L);
                    }
                } catch (Exception ex) {
                    // An exception here, such as a SecurityException, is only printed and this run
                    // schedules no further poll.
                    ex.printStackTrace();
                }
            }
        };

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    GlobalState.latitude = location.getLatitude();
                    GlobalState.longitude = location.getLongitude();
                    CallKitPrefs.setLatitude(appContext, GlobalState.latitude);
                    CallKitPrefs.setLongitude(appContext, GlobalState.longitude);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                handler.postDelayed(locationPoller, 10 * 1000L);
            }
        };

        LocationTracker(Context context) {
            appContext = context.getApplicationContext();
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Because the poller calls requestLocationUpdates on this thread, its looper also
            // delivers the listener callbacks.
            HandlerThread thread = new HandlerThread("thread:location");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(locationPoller);
            // Stored coordinates give GlobalState a value before the first fix arrives.
            GlobalState.latitude = CallKitPrefs.getLatitude(context);
            GlobalState.longitude = CallKitPrefs.getLongitude(context);
        }
    }

}

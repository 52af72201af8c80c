// Stand-in for the Tencent location SDK, an outside library that no package registry serves.
// It answers from Android's own LocationManager.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class TencentLocationManager {

    private static final int ERROR_OK = 0;
    private static final int ERROR_UNKNOWN = 404;

    private final Context context;

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The manager holds nothing but the context, so each call gives a new one.
     */
    public static TencentLocationManager getInstance(Context context) {
        return new TencentLocationManager(context);
    }

    /**
     * Takes the last known GPS fix, else the last network fix, and hands it to the listener once,
     * on the given looper. Without a fix the listener gets a null location and error 404.
     * request is not used. Without location permission the SecurityException reaches the caller.
     * Returns 0.
     */
    public int requestSingleFreshLocation(Object request, final TencentLocationListener listener, Looper looper) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only cached last-known fixes are read, and no new fix is requested, whereas the Tencent
        // SDK's single fresh request asks the device for a new fix.
        Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (fix == null) {
            fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        final Location found = fix;
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                if (found != null) {
                    listener.onLocationChanged(new AndroidLocation(found), ERROR_OK, "OK");
                } else {
                    listener.onLocationChanged(null, ERROR_UNKNOWN, "no location fix");
                }
            }
        });
        return 0;
    }

    private static final class AndroidLocation implements TencentLocation {

        private final Location location;

        AndroidLocation(Location location) {
            this.location = location;
        }

        @Override
        public double getLatitude() {
            return location.getLatitude();
        }

        @Override
        public double getLongitude() {
            return location.getLongitude();
        }
    }
}

// Stand-in for the Google Play services class of the same name: Play services are absent here.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 位置の取得は LocationManager (GPS と、あればネットワーク) に任せる。
 */
public class FusedLocationProviderClient {
    private final LocationManager mgr;
    private final HashMap<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // looper が null なら呼び出したスレッドで受け取る
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        List<String> providers = mgr.getAllProviders();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                mgr.requestLocationUpdates(provider, 0, 0, listener, looper);
            }
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            mgr.removeUpdates(listener);
        }
    }
}

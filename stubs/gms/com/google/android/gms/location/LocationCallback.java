// Stand-in for the Google Play services class of the same name: Play services are absent here.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}

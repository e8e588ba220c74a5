// Stand-in for the Google Play services class of the same name: Play services are absent here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

// Stand-in for the Google Play services class of the same name: Play services are absent here.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;

    // GoogleMap.addMarker から作る
    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}

// Stand-in for the Google Play services class of the same name: Play services are absent here.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    // GoogleMap.addMarker から作る
    public Marker(MarkerOptions options) {
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    // 地図に描くアイコンの画像リソース (なければ 0)。GoogleMap の行に出す
    public int getIconResourceId() {
        return icon == null ? 0 : icon.resourceId;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}

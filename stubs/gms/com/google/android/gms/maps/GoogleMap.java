// Stand-in for the Google Play services class of the same name: Play services are absent here.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * 地図の代わりにマーカーを1行ずつ並べる。行をタップすると情報ウィンドウのクリックとして扱う。
 */
public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final LinearLayout rows;
    private final ArrayList<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(LinearLayout rows) {
        this.rows = rows;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.apply(cameraPosition);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        showRows();
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // 現在地レイヤーは描かない
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        showRows();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // 行は最初から情報ウィンドウとして出ているので、マーカー自体のタップはない
    }

    private void showRows() {
        rows.removeAllViews();
        for (final Marker marker : markers) {
            View row = null;
            if (infoWindowAdapter != null) {
                row = infoWindowAdapter.getInfoWindow(marker);
                if (row == null) {
                    row = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (row == null) {
                TextView text = new TextView(rows.getContext());
                text.setText(marker.getTitle() + "\n" + marker.getSnippet());
                row = text;
            }
            if (marker.getIconResourceId() != 0) {
                // 行の頭にマーカーのアイコン
                LinearLayout line = new LinearLayout(rows.getContext());
                ImageView icon = new ImageView(rows.getContext());
                icon.setImageResource(marker.getIconResourceId());
                line.addView(icon);
                line.addView(row);
                row = line;
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onInfoWindowClickListener != null) {
                        onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            rows.addView(row);
        }
    }
}

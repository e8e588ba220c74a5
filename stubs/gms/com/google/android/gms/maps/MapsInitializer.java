// Stand-in for the Google Play services class of the same name: Play services are absent here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    // 初期化するものはないので常に成功 (0)
    public static int initialize(Context context) {
        return 0;
    }
}

// Stand-in for Google Maps' GoogleMap (Play services), which can't be had here; only its map type constants are used.
package com.google.android.gms.maps;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private GoogleMap() {
    }
}

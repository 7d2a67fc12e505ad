// Stand-in for Google Maps' CameraUpdate (Play services), which can't be had here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera change made by CameraUpdateFactory. The map applies it to its current camera.
 */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * The camera after this update, from the current one, on a map view of the given size in
     * pixels. (Stand-in only: the map calls this; the zoom is not yet limited to the map's range.)
     */
    public abstract CameraPosition apply(CameraPosition current, int width, int height);
}

// Stand-in for Google Maps' LocationSource (Play services), which can't be had here.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * Feeds the map's my-location layer: the map activates it with a listener while my location is
 * enabled, and deactivates it when disabled or replaced.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

/*
 * Holds the user's latest position for the map and pushes each new fix to the listener the map has
 * registered. Until a live fix arrives, it falls back to the position saved on the previous
 * launch, or to fixed default coordinates. Saving is throttled to one write every more than 15 s.
 */
package ru.evdenia.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import ru.evdenia.App;

public enum UserLocationManager {

    INSTANCE;

    /**
     * Marker for "no fix yet"; getCurrentLocation tests it by reference, so only this object
     * triggers the fallback, not any other LatLng(0, 0).
     */
    public static final LatLng UNDEFINED = new LatLng(0, 0);

    //---------------------------------------------------------

    private static final long SAVE_LOC_DELTA_MS = 15 * 1000L; // 15 sec
    private static final String SP_NAME = "userLoc";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";

    //---------------------------------------------------------

    private LatLng userLocation = null;
    private long lastSaveUserLoc;
    private LocationSource.OnLocationChangedListener onLocationChangedListener;

    //=========================================================
    //  Implementation
    //=========================================================

    static {
        // INSTANCE is created before UNDEFINED is assigned, so the constructor cannot set it; this
        // block runs after both and puts the marker in place.
        INSTANCE.userLocation = UNDEFINED;
    }

    public LatLng getCurrentLocation() {
        if (userLocation == UNDEFINED) {
            // Loaded at most once: after this the field no longer holds the marker.
            userLocation = getPreviousLaunchUserLoc();
        }
        return userLocation;
    }

    public void setCurrentLocation(Location loc) {
        userLocation = new LatLng(loc.getLatitude(), loc.getLongitude());

        long time = System.currentTimeMillis();
        // lastSaveUserLoc starts at 0, so the first fix is always saved. After a save at t, the
        // next write happens only once a fix arrives after t + 15000 ms.
        if ((time - lastSaveUserLoc) > SAVE_LOC_DELTA_MS) {
            lastSaveUserLoc = time;
            setPreviousLaunchUserLoc(loc);
        }

        if (onLocationChangedListener != null) {
            // Forwards the raw Location so the map's location layer moves with each fix.
            onLocationChangedListener.onLocationChanged(loc);
        }
    }

    public void setOnLocationChangedListener(
            LocationSource.OnLocationChangedListener listener) {
        onLocationChangedListener = listener;
    }

    public void removeOnLocationChangedListener() {
        onLocationChangedListener = null;
    }

    private LatLng getPreviousLaunchUserLoc() {
        SharedPreferences sp = App.getAppContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        // Stored as floats, so reading back gives about seven significant digits.
        double lat = sp.getFloat(KEY_LAT, 55.752520f);
        double lng = sp.getFloat(KEY_LNG, 37.611200f);

        return new LatLng(lat, lng);
    }

    private void setPreviousLaunchUserLoc(Location loc) {
        SharedPreferences sp = App.getAppContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(KEY_LAT, (float) loc.getLatitude());
        editor.putFloat(KEY_LNG, (float) loc.getLongitude());
        editor.apply();
    }
}

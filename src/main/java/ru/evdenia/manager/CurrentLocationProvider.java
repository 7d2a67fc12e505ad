/*
 * Feeds device locations to a map through LocationSource. activate registers this listener for GPS
 * updates (no time limit, 10 m) and network updates (5 s, no distance limit), then at once pushes
 * the first last-known location it finds. Each location goes to UserLocationManager and then to
 * the map's listener. pause and resume switch updates off and on through the activated flag,
 * reusing the stored listener.
 */
package ru.evdenia.manager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.google.android.gms.maps.LocationSource;

import java.util.List;

public class CurrentLocationProvider implements LocationSource, LocationListener {
    private Context context;
    private LocationManager locationManager;
    private OnLocationChangedListener listener;

    private boolean activated;

    public CurrentLocationProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        listener = onLocationChangedListener;

        // GPS is requested only if the device reports that provider.
        LocationProvider gpsProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
        if (gpsProvider != null) {
            String gps = gpsProvider.getName();
            locationManager.requestLocationUpdates(gps, 0, 10, this);
        }
        LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
        if (networkProvider != null) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0, this);
        }

        // Providers are tried in the order returned, and only the first non-null last-known
        // location is delivered.
        List<String> list = locationManager.getAllProviders();
        for (String s : list) {
            Location lastKnown = locationManager.getLastKnownLocation(s);
            if (lastKnown != null) {
                onLocationChanged(lastKnown);
                break;
            }
        }

        activated = true;
    }

    /**
     * True if either provider is enabled.
     */
    public boolean isProvidersEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void deactivate() {
        // removeUpdates drops both registrations. The listener is kept so resume can reactivate.
        locationManager.removeUpdates(this);
        activated = false;
    }

    public void pause() {
        // The flag makes pause and resume safe to call repeatedly.
        if (activated) deactivate();
    }

    public void resume() {
        if (!activated) activate(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        // UserLocationManager is updated even when no map listener is set.
        UserLocationManager.INSTANCE.setCurrentLocation(location);
        if (listener != null)
            listener.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}

// Stand-in for android-maps-extensions' GoogleMap, which can't be had here.
package com.androidmapsextensions;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: it keeps the camera, map type, traffic and my-location flags, markers, polylines
 * and listeners, and draws nothing but a background colour for the map type. Camera updates take
 * effect at once. With clustering set, markers close together on screen are grouped into cluster
 * markers (getDisplayedMarkers()).
 */
public class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** View size assumed while the map view has not been laid out. */
    private static final int DEFAULT_SIZE = 256;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    /** What is shown: markers and cluster markers; null when the grouping must be redone. */
    private List<Marker> displayedMarkers;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationSource locationSource;
    private ClusteringSettings clustering;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private View view;

    private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    /** Set by MapFragment: the view whose size camera updates fit into and that shows the map type. */
    void setView(View view) {
        this.view = view;
        paint();
    }

    private void paint() {
        // Unlike Google Maps, no tiles are drawn: only a background colour, with the same last
        // colour for satellite, terrain and none.
        if (view != null) {
            view.setBackgroundColor(mapType == com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL ? 0xFFEDE7D9
                    : mapType == com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID ? 0xFF55664A : 0xFF2E4A33);
        }
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves at once, then calls the camera-change listener and the callback's onFinish. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // Google Maps throws IllegalStateException for a newLatLngBounds update before the map is
        // laid out; this stub fits the bounds into a 256-pixel square instead.
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_SIZE;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_SIZE;
        CameraPosition next = update.apply(camera, width, height);
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
        displayedMarkers = null;
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
        // Google Maps animates over time and calls onFinish when the animation ends, or onCancel
        // if it is interrupted; this stub calls onFinish before returning and never calls
        // onCancel.
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    // ---- map state

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        paint();
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Stored only: nothing in this stub ever calls the adapter or the click listeners, while
     * Google Maps calls them when a marker or its info window is tapped.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // ---- my location

    /** While my location is enabled, the source is active and feeds getMyLocation(). */
    public void setLocationSource(LocationSource source) {
        // Google Maps falls back to its built-in location provider when the source is null; here a
        // null source means no fix ever arrives.
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(locationListener);
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled != myLocationEnabled) {
            myLocationEnabled = enabled;
            if (locationSource != null) {
                if (enabled) {
                    locationSource.activate(locationListener);
                } else {
                    locationSource.deactivate();
                }
            }
        }
    }

    /** The last fix from the location source, or null before the first one. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    // ---- markers and polylines

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.position, options.title, options.snippet, options.icon, null);
        markers.add(marker);
        displayedMarkers = null;
        return marker;
    }

    void removeMarker(Marker marker) {
        if (markers.remove(marker)) {
            displayedMarkers = null;
        }
    }

    /** Every added marker, clustered or not. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** What the map shows at the current camera: lone markers and cluster markers. */
    public List<Marker> getDisplayedMarkers() {
        if (displayedMarkers == null) {
            displayedMarkers = group();
        }
        return new ArrayList<Marker>(displayedMarkers);
    }

    public void setClustering(ClusteringSettings clusteringSettings) {
        clustering = clusteringSettings;
        displayedMarkers = null;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    /** A copy: changing the list does not change the map. */
    public List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        displayedMarkers = null;
    }

    /**
     * Walks the markers in the order they were added; each one not yet grouped takes every later
     * ungrouped marker within clusterSize pixels of it (web-mercator world of 256 * 2^zoom px).
     */
    private List<Marker> group() {
        // android-maps-extensions groups markers by grid cells, so clusters here can hold other
        // markers than the library's would.
        List<Marker> shown = new ArrayList<Marker>();
        if (clustering == null) {
            shown.addAll(markers);
            return shown;
        }
        int count = markers.size();
        double world = 256 * Math.pow(2, camera.zoom);
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            LatLng p = markers.get(i).getPosition();
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
            x[i] = (p.longitude + 180) / 360 * world;
            y[i] = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        }
        boolean[] grouped = new boolean[count];
        for (int i = 0; i < count; i++) {
            if (grouped[i]) {
                continue;
            }
            List<Marker> members = new ArrayList<Marker>();
            members.add(markers.get(i));
            for (int j = i + 1; j < count; j++) {
                double dx = Math.abs(x[i] - x[j]);
                dx = Math.min(dx, world - dx); // the shorter way round
                if (!grouped[j] && Math.hypot(dx, y[i] - y[j]) <= clustering.clusterSize) {
                    grouped[j] = true;
                    members.add(markers.get(j));
                }
            }
            shown.add(members.size() == 1 ? members.get(0) : cluster(members));
        }
        return shown;
    }

    /** A cluster marker at the members' mean position, with the provider's icon. */
    private Marker cluster(List<Marker> members) {
        double latitude = 0;
        double longitude = 0;
        for (Marker member : members) {
            latitude += member.getPosition().latitude;
            longitude += member.getPosition().longitude;
        }
        ClusterOptions options = clustering.clusterOptionsProvider == null ? null
                : clustering.clusterOptionsProvider.getClusterOptions(members);
        return new Marker(this, new LatLng(latitude / members.size(), longitude / members.size()), null, null,
                options == null ? null : options.icon, members);
    }

    // ---- listener types

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}

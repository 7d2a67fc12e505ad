// Stand-in for android-maps-extensions' Marker, which can't be had here.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A marker added to a GoogleMap, or a cluster marker that the map made for markers lying close
 * together (see GoogleMap.getDisplayedMarkers()).
 */
public class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final List<Marker> markers;

    Marker(GoogleMap map, LatLng position, String title, String snippet, BitmapDescriptor icon, List<Marker> markers) {
        this.map = map;
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.icon = icon;
        this.markers = markers;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isCluster() {
        return markers != null;
    }

    /** The markers a cluster groups; null for a marker that is not a cluster. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Removes an added marker from its map; a cluster marker goes only with its members. */
    public void remove() {
        map.removeMarker(this);
    }

    /** The stand-in never shows an info window, so there is nothing to hide. */
    public void hideInfoWindow() {
    }
}

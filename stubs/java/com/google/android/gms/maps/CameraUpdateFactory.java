// Stand-in for Google Maps' CameraUpdateFactory (Play services), which can't be had here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Camera updates computed on a web-mercator world of 256 * 2^zoom pixels.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * In this stub every factory method works before any map or MapsInitializer set-up, unlike
     * Play services, where they throw until Maps is initialized.
     */
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds and takes the greatest zoom at which they fit in the view less the
     * padding on each side. Bearing and tilt become 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                // world fractions at zoom 0: x grows eastward, y southward
                double west = x(bounds.southwest.longitude);
                double east = x(bounds.northeast.longitude);
                if (east < west) {
                    east += 1; // across the 180th meridian
                }
                double north = y(bounds.northeast.latitude);
                double south = y(bounds.southwest.latitude);
                // A view with no size yet still gets a span of 1 pixel here and a zoom, instead of
                // the library's IllegalStateException for a map not yet laid out.
                double zoomX = log2(Math.max(1, width - 2 * padding) / (256 * (east - west)));
                double zoomY = log2(Math.max(1, height - 2 * padding) / (256 * (south - north)));
                LatLng centre = new LatLng(latitude((north + south) / 2), (west + east) / 2 * 360 - 180);
                return new CameraPosition(centre, (float) Math.min(zoomX, zoomY), 0, 0);
            }
        };
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

// Stand-in for Google Maps' BitmapDescriptor (Play services), which can't be had here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An icon image: a drawable resource id or a bitmap. Nothing draws it here; it is kept so the
 * icon chosen for a marker can be told apart.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * Unlike Play services' opaque descriptor, toString shows the bitmap size or resource id.
     */
    @Override
    public String toString() {
        return bitmap != null ? "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}"
                : "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
    }
}

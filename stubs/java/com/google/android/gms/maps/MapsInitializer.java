// Stand-in for Google Maps' MapsInitializer (Play services), which can't be had here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** The stand-in needs no set-up: icons and cameras work without it. */
    public static void initialize(Context context) {
    }
}

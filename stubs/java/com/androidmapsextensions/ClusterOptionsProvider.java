// Stand-in for android-maps-extensions' ClusterOptionsProvider, which can't be had here.
package com.androidmapsextensions;

import java.util.List;

/** Gives the look of a cluster marker from the markers it groups. */
public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}

// Stand-in for android-maps-extensions' ClusteringSettings, which can't be had here.
package com.androidmapsextensions;

/**
 * Clustering of a map's markers: markers within clusterSize pixels of each other at the current
 * zoom are shown as one cluster marker whose look comes from the provider.
 */
public class ClusteringSettings {
    double clusterSize = 180;
    boolean addMarkersDynamically = true;
    ClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings clusterSize(double clusterSize) {
        this.clusterSize = clusterSize;
        return this;
    }

    /** Kept only: this map draws nothing, so every marker is in place at once either way. */
    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        this.addMarkersDynamically = addMarkersDynamically;
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
        this.clusterOptionsProvider = clusterOptionsProvider;
        return this;
    }
}

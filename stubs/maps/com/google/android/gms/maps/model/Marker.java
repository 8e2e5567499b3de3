/*
 * Stand-in for Google Maps (play-services-maps), which draws nothing and never calls onMapReady
 * without Google Play services on the device. It holds only what MapActivity calls.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String snippet;

    public Marker(MarkerOptions options) {
        snippet = options.getSnippet();
    }

    public String getSnippet() {
        return snippet;
    }
}

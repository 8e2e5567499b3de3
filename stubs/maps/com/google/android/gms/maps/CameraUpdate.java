/*
 * Stand-in for Google Maps (play-services-maps), which draws nothing and never calls onMapReady
 * without Google Play services on the device. It holds only what MapActivity calls.
 */
package com.google.android.gms.maps;

/** A camera move. The stand-in's map is a list, which has no camera to move. */
public final class CameraUpdate {
    CameraUpdate() {
    }
}

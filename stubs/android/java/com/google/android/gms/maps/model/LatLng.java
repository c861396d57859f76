// Stand-in for Google Maps (com.google.android.gms.maps.model.LatLng): the served client needs Google Play
// services on the device to draw; the app only makes points and reads their two coordinates back.
package com.google.android.gms.maps.model;

/** A point on the map, in degrees, as the app gives it. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

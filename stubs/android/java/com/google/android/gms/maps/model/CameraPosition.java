// Stand-in for Google Maps (com.google.android.gms.maps.model.CameraPosition): the served client needs
// Google Play services on the device to draw; this is the plain camera value the stand-in map keeps.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}

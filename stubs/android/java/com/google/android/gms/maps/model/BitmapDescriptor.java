// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor): the served client needs
// Google Play services on the device to draw; this one only records which icon the app asked for.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;
    private final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** For the host/tests only (not in the real API): the drawable of fromResource, or 0 for a default marker. */
    public int getResourceId() {
        return resourceId;
    }

    /** For the host/tests only (not in the real API): the hue of defaultMarker, or -1 for fromResource. */
    public float getHue() {
        return hue;
    }
}

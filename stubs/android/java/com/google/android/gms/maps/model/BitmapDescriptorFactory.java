// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptorFactory): the served client
// needs Google Play services on the device to draw; this hands out the stand-in's plain descriptors.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}

// Stand-in for Google Maps (com.google.android.gms.maps.model.LatLngBounds): the served client needs
// Google Play services on the device to draw; the app only creates a LatLngBounds.Builder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {

        public Builder() {
        }
    }
}

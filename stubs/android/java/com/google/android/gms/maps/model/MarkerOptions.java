// Stand-in for Google Maps (com.google.android.gms.maps.model.MarkerOptions): the served client needs
// Google Play services on the device to draw; this keeps the position the app sets so the stand-in map can
// keep it. It draws no title, snippet or icon.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

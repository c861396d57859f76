// Stand-in for Google Maps (com.google.android.gms.maps.model.PolylineOptions): the served client needs
// Google Play services on the device to draw; this stand-in draws no line, so the options keep nothing.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions() {
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }
}

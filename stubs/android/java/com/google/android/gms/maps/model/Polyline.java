// Stand-in for Google Maps (com.google.android.gms.maps.model.Polyline): the served client needs Google Play
// services on the device to draw; the stand-in GoogleMap only keeps that a line was added, and draws none.
package com.google.android.gms.maps.model;

public final class Polyline {

    /** Made by the stand-in GoogleMap.addPolyline. */
    public Polyline() {
    }
}

// Stand-in for Google Maps (com.google.android.gms.maps.model.BitmapDescriptor): the served client needs
// Google Play services on the device to draw; this stand-in draws no marker icons, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}

// Stand-in for Google Maps (com.google.android.gms.maps.OnMapReadyCallback): the served client needs
// Google Play services on the device to draw, and under Robolectric it never calls back; this stand-in's
// SupportMapFragment hands the callback a GoogleMap that keeps what the app gives it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

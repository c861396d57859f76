// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): the served client needs Google Play
// services on the device to draw; this keeps the marker's position so a run can read it back from the
// stand-in GoogleMap. It draws no title or icon.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private final LatLng position;

    /** Made by the stand-in GoogleMap.addMarker; owner is the map's list of markers (remove() leaves it). */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        position = options.getPosition();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
    }

    public void setIcon(BitmapDescriptor icon) {
    }
}

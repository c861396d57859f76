// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): the served client needs Google Play
// services on the device to draw; this keeps the marker's position, title, snippet and icon so a run can
// read them back from the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;

    /** Made by the stand-in GoogleMap.addMarker; owner is the map's list of markers (remove() leaves it). */
    public Marker(MarkerOptions options, Collection<Marker> owner) {
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** For the host/tests only (not in the real API): the icon last given. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}

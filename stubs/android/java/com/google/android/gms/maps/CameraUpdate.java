// Stand-in for Google Maps (com.google.android.gms.maps.CameraUpdate): the served client needs Google Play
// services on the device to draw; this one is a plain description of a camera move that the stand-in
// GoogleMap applies to its camera position at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final float zoomBy;

    /** zoom null: keep the current one; zoomBy is added to the resulting zoom. */
    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition applyTo(CameraPosition current) {
        float newZoom = (zoom != null ? zoom : current.zoom) + zoomBy;
        newZoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, newZoom));
        return new CameraPosition(target != null ? target : current.target, newZoom, current.tilt, current.bearing);
    }
}

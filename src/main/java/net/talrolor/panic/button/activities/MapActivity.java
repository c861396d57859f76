/*
 * Shows the user's location and, when the screen was opened from a location push, a second marker
 * at the notified point. onCreate starts location updates so a fix may be ready early. The map
 * arrives asynchronously in onMapReady, and showLocations then redraws both markers. onNewIntent
 * redraws only once the map exists, and onDestroy stops the location updates.
 */
package net.talrolor.panic.button.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;

/**
 * The map with the user's location. Opened from a "text##lat@lng" push (extras
 * isStartedByNotification, latNotify, longNotify), it also shows the notified point and centres
 * on it.
 */
public class MapActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private GPSLocationService gpsLocationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        gpsLocationService = new GPSLocationService(this);
        gpsLocationService.getLocation();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * A push tapped while this screen is on top (CLEAR_TOP | SINGLE_TOP) lands here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes showLocations, which reads getIntent, use the new
        // push's extras.
        setIntent(intent);
        // The map is null until onMapReady runs; onMapReady will then draw from the intent stored
        // here.
        if (map != null) {
            showLocations();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showLocations();
    }

    private void showLocations() {
        map.clear();
        LatLng target = null;
        Location location = gpsLocationService.getLocation();
        // A latitude of exactly 0 is treated as no fix, and no marker is drawn.
        if (location != null && location.getLatitude() != 0) {
            target = new LatLng(location.getLatitude(), location.getLongitude());
            map.addMarker(new MarkerOptions().position(target).title(getString(R.string.map_my_location)));
        }
        Intent intent = getIntent();
        if (intent.getBooleanExtra("isStartedByNotification", false)) {
            // Assigned last, so the camera centres on the notified point rather than the user's
            // own. Missing coordinates default to 0, 0.
            target = new LatLng(intent.getDoubleExtra("latNotify", 0), intent.getDoubleExtra("longNotify", 0));
            map.addMarker(new MarkerOptions().position(target).title(getString(R.string.map_notified_location)));
        }
        if (target != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 15f));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so the location manager stops updating this screen once it is
        // gone.
        gpsLocationService.stopLocationUpdates();
    }
}

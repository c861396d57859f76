/*
 * Supplies a location without waiting for a fix. getLocation returns the cached fix, filling it
 * from the providers' last known locations while it is null. On its first call that gets past the
 * provider and permission checks, it also registers this object for updates from the enabled
 * network and GPS providers. onLocationChanged overwrites the cached fix, so later calls see newer
 * positions. stopLocationUpdates unregisters the listener and clears the flag, so a later
 * getLocation registers again.
 */
package net.talrolor.panic.button;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Gives the last known location at once. The first call starts location updates from the enabled
 * providers; when no provider is enabled, the location-settings screen is started for result
 * 20001 from the given Activity.
 */
public class GPSLocationService implements LocationListener {

    private static final String TAG = GPSLocationService.class.getSimpleName();
    public static final int REQUEST_LOCATION_SETTINGS = 20001;
    private static final long MIN_TIME_BW_UPDATES = 10000;
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private Context context;
    private LocationManager locationManager;
    private Location location;
    /**
     * True from registering for updates until stopLocationUpdates runs. It keeps repeated
     * getLocation calls from registering the listener a second time.
     */
    private boolean isUpdating;

    public GPSLocationService(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGPSEnabled && !isNetworkEnabled) {
            // Only an Activity can start the settings screen for a result. With any other context
            // the method just returns the cached location, which may be null.
            if (context instanceof Activity)
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
            return location;
        }
        // Either permission is enough. With neither, requesting updates would throw a
        // SecurityException, so the cached location is returned unchanged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "getLocation: no location permission");
            return location;
        }
        if (!isUpdating) {
            if (isNetworkEnabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            if (isGPSEnabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            isUpdating = true;
        }
        // GPS is tried before network, and only while nothing is cached. Once a fix exists, it
        // changes only through onLocationChanged.
        if (location == null && isGPSEnabled)
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null && isNetworkEnabled)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return location;
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
        isUpdating = false;
    }

    /**
     * Updates from both providers write the same field, so the most recent update wins whichever
     * provider sent it.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

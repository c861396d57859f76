/*
 * A started service that posts the device's coordinates to the callout location endpoint on
 * AURA_HOST, once when started and then every 30 seconds, for the callout id held in preferences.
 * Each tick first refreshes the stored last coordinates from the GPS or network provider's last
 * known fix, when fine-location permission is granted, and then reads them back. As a result, an
 * older stored position is still sent when no fix is available. Ticks run on a Handler created on
 * the main thread; onStartCommand restarts the cycle and onDestroy ends it. Replies and errors are
 * only logged.
 */
package net.talrolor.panic.button.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONObject;

/**
 * Runs while AuraMapActivity is paused and keeps its callout location upload going: every 30 s
 * it sends the last location to the callout stored in pref "intentCalloutId". The location comes
 * from the last known fix when there is one, else from prefs LAST_LATITUDE / LAST_LONGITUDE that
 * the map screen saves. The map screen's header is not stored, so the header is built from pref
 * "aura_access_token" as the screen's starter builds it.
 */
public class BackgroundService extends Service {

    private static final String TAG = BackgroundService.class.getSimpleName();
    private static final long UPDATE_INTERWAL = 30000;
    private Handler mHandler;
    private Runnable auraUpdateLocationRunnable;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mHandler = new Handler();
        // The runnable reposts itself after each upload, so a single run keeps the loop alive
        // until its callbacks are removed.
        auraUpdateLocationRunnable = new Runnable() {
            @Override
            public void run() {
                updateAuraCalloutLocation();
                // Reposted right after the request is queued, not after the reply, so the spacing
                // stays about 30000 ms however slow the server is.
                mHandler.postDelayed(auraUpdateLocationRunnable, UPDATE_INTERWAL);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing pending callbacks first stops a repeated start from doubling the loop: each
        // start gives one immediate upload and exactly one pending repost.
        mHandler.removeCallbacks(auraUpdateLocationRunnable);
        auraUpdateLocationRunnable.run();
        // START_STICKY lets the system recreate the service after it is killed; the intent it then
        // receives is never read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this the self-reposting runnable would keep firing after the service is
        // destroyed.
        mHandler.removeCallbacks(auraUpdateLocationRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    private void updateAuraCalloutLocation() {
        // With no callout id stored, nothing is sent on this tick, but the loop keeps running and
        // picks up an id saved later.
        String calloutId = preferences.getString("intentCalloutId", "");
        if (calloutId == null || calloutId.equals("")) {
            return;
        }
        // Without the permission the stored position is not refreshed, but coordinates saved
        // earlier are still sent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // A GPS fix is preferred; the network provider is asked only when GPS has none.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                // Written to the same keys read below, so a fresh fix and a previously stored one
                // go through a single path.
                preferences.edit().putString("LAST_LATITUDE", String.valueOf(location.getLatitude())).apply();
                preferences.edit().putString("LAST_LONGITUDE", String.valueOf(location.getLongitude())).apply();
            }
        }
        String latitude = preferences.getString("LAST_LATITUDE", null);
        String longitude = preferences.getString("LAST_LONGITUDE", null);
        // Both keys must exist; if no position has ever been stored, nothing is sent.
        if (latitude == null || longitude == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        // The token is read on every tick, so a token saved later by AuraApis is used from the
        // next upload on.
        final String header = "Bearer " + preferences.getString("aura_access_token", "");
        JsonObjectRequest jsonRequest = new JsonObjectRequest
                (Request.Method.POST, Constants.AURA_HOST + "/panic-api/callouts/" + calloutId + "/location", new JSONObject(params), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "onResponse: AURA_CALLOUT_LOCATION:  " + response.toString());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "onErrorResponse: AURA_CALLOUT_LOCATION: " + error.toString());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", header);
                return headers;
            }
        };
        // Queued on the app-wide queue from MyVolley; no retry policy is set here, so Volley's
        // default one applies.
        MyVolley.getInstance(this).addToRequestQueue(jsonRequest);
    }
}

/*
 * Turns an address string into coordinates in the background. doInBackground builds the geocode
 * request from the encoded address and the map key, then reads the first result's geometry
 * location. Any failure gives null. onPostExecute runs on the UI thread: it replaces the map's
 * markers with one at the point and zooms to it, then passes latitude and longitude back to the
 * context.
 */
package net.talrolor.panic.button.GooglePlaceAPI;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONObject;

/**
 * Looks up the typed or picked place with the geocoding web service, marks it on the map and
 * hands the point back to the caller.
 */
public class DownloadLatLongAsync extends AsyncTask<String, Void, LatLng> {

    private static final String TAG = DownloadLatLongAsync.class.getSimpleName();
    private Context context;
    private GoogleMap map;

    /**
     * The context given to the constructor must implement this interface, because onPostExecute
     * casts it. Otherwise a successful lookup ends in a ClassCastException.
     */
    public interface OnGeocodeComplete {
        void onGeocodeComplete(Double latitude, Double longitude);
    }

    public DownloadLatLongAsync(Context context, GoogleMap map) {
        this.context = context;
        this.map = map;
    }

    @Override
    protected LatLng doInBackground(String... params) {
        try {
            String url = Constants.GOOGLE_HOST + "/maps/api/geocode/json?address="
                    + URLEncoder.encode(params[0], "UTF-8") + "&key=" + context.getString(R.string.mapApiKey);
            // An empty "results" array makes getJSONObject(0) throw. That lands in the catch and
            // yields null.
            JSONObject location = new JSONObject(PlaceAPI.getText(url)).getJSONArray("results")
                    .getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
            return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(LatLng latLng) {
        super.onPostExecute(latLng);
        // A failed lookup leaves both the map and the caller untouched.
        if (latLng == null) {
            return;
        }
        if (map != null) {
            map.clear();
            map.addMarker(new MarkerOptions().position(latLng));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
        ((OnGeocodeComplete) context).onGeocodeComplete(latLng.latitude, latLng.longitude);
    }
}

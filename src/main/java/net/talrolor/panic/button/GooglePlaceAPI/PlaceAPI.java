/*
 * Queries the places autocomplete service and reads HTTP replies as text; getText is also used by
 * the geocoding tasks in this package. autocomplete encodes the input, fetches the JSON and
 * collects each prediction's "description" in reply order.
 */
package net.talrolor.panic.button.GooglePlaceAPI;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place suggestions from the places autocomplete web service.
 */
public class PlaceAPI {

    private static final String TAG = PlaceAPI.class.getSimpleName();

    /**
     * Returns the suggestions for the typed text; an empty list when there are none or the call
     * fails. Runs off the UI thread.
     */
    public ArrayList<String> autocomplete(Context context, String input) {
        // Created before the try, so a failure partway through still returns the predictions
        // already collected.
        ArrayList<String> resultList = new ArrayList<>();
        try {
            String url = Constants.GOOGLE_HOST + "/maps/api/place/autocomplete/json?input="
                    + URLEncoder.encode(input, "UTF-8") + "&key=" + context.getString(R.string.mapApiKey);
            // A reply without "predictions" throws a JSONException, which is caught below and
            // gives the empty list.
            JSONArray predictions = new JSONObject(getText(url)).getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                resultList.add(predictions.getJSONObject(i).getString("description"));
            }
        } catch (Exception e) {
            Log.e(TAG, "autocomplete: " + e);
        }
        return resultList;
    }

    /**
     * A blocking network call, so it must run off the UI thread. Lines are joined with no
     * separator, which keeps JSON intact. I/O errors propagate to the caller.
     */
    static String getText(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
            return text.toString();
        } finally {
            // Runs even when reading throws, so the connection is always released.
            connection.disconnect();
        }
    }
}

package net.talrolor.panic.button.GooglePlaceAPI;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AutoCompleteTextView;

import net.talrolor.panic.button.utility.Constants;

import org.json.JSONObject;

/**
 * Fetches the reverse-geocoding URL the screen built and writes the first address into the view.
 */
public class GetAddressAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = GetAddressAsyncTask.class.getSimpleName();
    private Context context;
    private AutoCompleteTextView addressView;

    public GetAddressAsyncTask(Context context, AutoCompleteTextView addressView) {
        this.context = context;
        this.addressView = addressView;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // The screen builds the URL on Google's address; the host setting replaces it.
            String url = params[0].replace("https://maps.googleapis.com", Constants.GOOGLE_HOST);
            return new JSONObject(PlaceAPI.getText(url)).getJSONArray("results")
                    .getJSONObject(0).getString("formatted_address");
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String address) {
        super.onPostExecute(address);
        if (address != null && addressView != null) {
            // false: showing the address must not open the suggestion list.
            addressView.setText(address, false);
        }
    }
}

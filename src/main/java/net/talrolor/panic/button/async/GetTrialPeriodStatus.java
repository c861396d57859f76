/*
 * Asks the server for the trial-period status of a device and a security company, then reacts on
 * the UI thread. execute must get two strings: the IMEI first and the company name second.
 * doInBackground reports true only when the reply's Status equals "200". A parse error counts as
 * false. onPostExecute either changes the panic-button visibility through PressButton or shows the
 * server's Message as a toast.
 */
package net.talrolor.panic.button.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.InAppPurchase;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTrialPeriodStatus extends AsyncTask<String, Integer, Boolean> {

    String TAG = "Tag";
    private Context context;
    private String url;
    private HashMap<String, String> pair;
    private JSONObject jsonObject;

    private InAppPurchase inAppPurchase;

    public GetTrialPeriodStatus(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        MyVolley.trustAllHosts();
        // The URL and the parameter map are set up on the UI thread before doInBackground fills
        // the map.
        url = Constants.GET_TRIAL_DETAILS;
        pair = new HashMap<>();
        inAppPurchase = new InAppPurchase(context);
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String response;
        try {

            pair.put("imei", params[0]);
            pair.put("security_company_name", params[1]);

            Log.d(TAG, "requestGetTrialPeriodStatus-" + url + "--------" + pair.toString());

            RestApi restApiObject = new RestApi();
            response = restApiObject.getResponseNew(url, pair);

            Log.d(TAG, "response--GetTrialPeriodStatus task------" + response);

            jsonObject = new JSONObject(response);


            // Status is read as a string, so a numeric 200 in the JSON is also converted to "200"
            // and matches.
            if (jsonObject.getString("Status").equals("200"))
                return true;
            else
                return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // False, including a failed parse, takes this branch. In the other branch jsonObject has
        // been parsed, so the server Message is shown.
        if (!aBoolean) {
            PressButton pressButton = new PressButton();
            pressButton.panicButtonsVisibility();
        } else {
            try {
                Toast.makeText(context, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.onPostExecute(aBoolean);
    }
}

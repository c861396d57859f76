package net.talrolor.panic.button.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.aura_modal.Callout;
import net.talrolor.panic.button.aura_modal.CalloutLocation;
import net.talrolor.panic.button.aura_modal.Customer;
import net.talrolor.panic.button.async.GetTrialPeriodStatus;
import net.talrolor.panic.button.interfaces.UserExistListener;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panic screen for users whose company is not in Registration's list. It is the
 * PressButtonResponder screen under this name, plus the trial check and the statics other
 * classes use. isAddAlert and the countdown dialog (shakeServiceTimerDialog) are inherited.
 */
public class PressButton extends PressButtonResponder {

    public static boolean isShakeDialogRunning;
    public static boolean showTimerDialogBool;
    /**
     * The live screen. ShakeService, ResponderLoginActivity and the trial check reach it here.
     */
    public static PressButton pressButtonCtx;
    public static boolean isActivityRunning;
    /**
     * Cleared when the user check finds this user no longer registered.
     */
    public static boolean isUserAuthorised = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        pressButtonCtx = this;
        isActivityRunning = true;
        final UserExistListener userCheck = userExistListener;
        userExistListener = new UserExistListener() {
            @Override
            public void isUserExist(boolean isExist, int index) {
                isUserAuthorised = isExist;
                userCheck.isUserExist(isExist, index);
            }
        };
        super.onCreate(savedInstanceState);
        handleAuraService(getIntent());
        new GetTrialPeriodStatus(this).execute(imei, company_name);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleAuraService(intent);
    }

    /**
     * Called by GetTrialPeriodStatus on a new PressButton when the trial is over: hides the panic
     * buttons of the live screen.
     */
    public void panicButtonsVisibility() {
        pressButtonCtx.findViewById(R.id.deactive_panic_img).setVisibility(View.GONE);
        pressButtonCtx.findViewById(R.id.active_panic_img).setVisibility(View.GONE);
    }

    /**
     * Handles the aura_service / aura_service_msg extras of the "aura_service" push.
     */
    private void handleAuraService(Intent intent) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The Aura service is what the purchase in Registration buys: unpaid, no callout is made.
        if (!intent.getBooleanExtra("aura_service", false) || !preferences.getBoolean("isPurchased", false)
                || !preferences.getBoolean("isAuraServiceActive", false)) {
            return;
        }
        final String authorization = "Bearer " + preferences.getString("aura_access_token", "");
        Location location = new GPSLocationService(this).getLocation();
        final double latitude = location != null ? location.getLatitude() : 0;
        final double longitude = location != null ? location.getLongitude() : 0;
        Customer customer = new Customer(preferences.getString("fname", ""), preferences.getString("lname", ""),
                preferences.getString("email", ""), preferences.getString("mobile", ""),
                preferences.getString("aura_gender", ""));
        Callout callout = new Callout(customer,
                new CalloutLocation(String.valueOf(latitude), String.valueOf(longitude)), "panic");
        JSONObject body = null;
        try {
            body = new JSONObject(new Gson().toJson(callout));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply is the new callout; its "id" is what AuraMapActivity follows.
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                Constants.AURA_HOST + "/panic-api/callouts", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("PressButton", "onResponse: AURA_CALLOUT:  " + response.toString());
                Intent auraIntent = new Intent(PressButton.this, AuraMapActivity.class);
                auraIntent.putExtra("intenetAccessToken", authorization);
                auraIntent.putExtra("intentCalloutId", response.optString("id"));
                auraIntent.putExtra("LAST_LATITUDE", latitude);
                auraIntent.putExtra("LAST_LONGITUDE", longitude);
                startActivity(auraIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("PressButton", "onErrorResponse: AURA_CALLOUT: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authorization);
                return headers;
            }
        };
        MyVolley.getInstance(this).addToRequestQueue(jsonRequest);
    }
}

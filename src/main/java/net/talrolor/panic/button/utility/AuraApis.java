/*
 * Sends two chained POSTs to AURA_HOST through the shared Volley queue. getAuraAccessToken sends
 * the client id and secret; when the reply holds a non-empty accessToken, it stores the token in
 * preferences and then calls createAuraServiceUser with the stored email. createAuraServiceUser
 * stores the token again and posts the email as both the email and password fields, with a Bearer
 * header. Both requests use the same timeout and retry settings from NetWorkRequestConfig, and
 * their outcomes are only logged. BackgroundService reads the stored token for its callout
 * uploads.
 */
package net.talrolor.panic.button.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.button.interfaces.NetWorkRequestConfig;

/**
 * Aura service API: gets the access token (stored in pref "aura_access_token"), then creates the
 * Aura service user.
 */
public class AuraApis {

    private static final String TAG = AuraApis.class.getSimpleName();
    private static final String CLIENT_ID = "YOUR_AURA_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_AURA_CLIENT_SECRET";
    private static final String TOKEN_URL = Constants.AURA_HOST + "/panic-api/oauth/token";
    private static final String USER_URL = Constants.AURA_HOST + "/panic-api/oauth/user";

    /**
     * Kept for the life of this object; MyVolley takes the application context from it when it
     * first builds the queue.
     */
    private Context context;
    private SharedPreferences preferences;

    public AuraApis(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void getAuraAccessToken() {
        Map<String, String> params = new HashMap<>();
        params.put("clientId", CLIENT_ID);
        params.put("clientSecret", CLIENT_SECRET);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                TOKEN_URL, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // getString throws JSONException when a key is missing, so a reply without
                        // expiresIn or tokenType stores nothing, even if accessToken is present.
                        String accessToken = response.getString("accessToken");
                        String expiresIn = response.getString("expiresIn");
                        String tokenType = response.getString("tokenType");
                        Log.d(TAG, "onResponse: AURATOKEN:  " + expiresIn + "\n" + tokenType);
                        // An empty token is neither stored nor used to create the user.
                        if (accessToken != null && accessToken.length() != 0) {
                            // commit() writes synchronously, so the token is saved before the user
                            // request is built.
                            preferences.edit().putString("aura_access_token", accessToken).commit();
                            createAuraServiceUser(accessToken, preferences.getString("email", ""));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: AURATOKEN: " + error.toString());
            }
        }) {
            // Only Content-Type is sent; the token request carries no Authorization header.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Timeout and retry count come from NetWorkRequestConfig; the backoff multiplier is
        // Volley's default.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    public void createAuraServiceUser(String accessToken, String email) {
        // The token is stored here as well, so calling this method directly, not from the token
        // reply, still leaves the pref set.
        preferences.edit().putString("aura_access_token", accessToken).commit();
        // Declared final so that getHeaders in the anonymous request class below can read it.
        final String authorization = "Bearer " + accessToken;
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", email);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                USER_URL, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "onResponse: AURA_USER:  " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse: AURA_USER: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // Built from the token argument, not re-read from preferences.
                headers.put("Authorization", authorization);
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyVolley.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }
}

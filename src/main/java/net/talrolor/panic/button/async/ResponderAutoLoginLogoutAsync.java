/*
 * Reports a responder's availability to the server and, when the responder goes unavailable, logs
 * them out locally. doInBackground sends the company, IMEI and availability flag as one encrypted
 * "token" form field. It decrypts the reply and reads Status and Message from its "data" object.
 * onPostExecute acts only when isAvailable is "0" and the Status is 200: it clears the logged-in
 * flag, opens the next screen and finishes the current Activity. The progress bar is shown and
 * hidden only in that "0" case.
 */
package net.talrolor.panic.button.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.HashMap;

import net.talrolor.panic.button.activities.PressButton;
import net.talrolor.panic.button.activities.PressButtonResponder;
import net.talrolor.panic.button.activities.SplashScreen;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderAutoLoginLogoutAsync extends AsyncTask<Void, Void, Void>{

    private static final String TAG = ResponderAutoLoginLogoutAsync.class.getSimpleName();
    private Context context;
    private String imei, security_company, isAvailable;
    /**
     * Touched only when isAvailable is "0", so for any other value it can be left unset.
     */
    private ProgressBar progressBar;

    private JSONObject jsonObject;
    private String response;
    String url;
    /**
     * Stays 0 when the request, the decryption or the parsing fails, which onPostExecute reads as
     * no result.
     */
    private int status = 0;
    private String message;
    HashMap<String, String> requestParams = new HashMap<>();
    String password, contact_no;
    private ProgressDialog progressDialog;

    /**
     * isAvailable must be non-null, because both onPreExecute and onPostExecute call methods on
     * it.
     */
    public ResponderAutoLoginLogoutAsync(Context context, String security_company, String imei,
                                         String isAvailable, ProgressBar progressBar) {
        this.context = context;
        this.security_company = security_company;
        this.imei = imei;
        this.isAvailable = isAvailable;
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(isAvailable.equalsIgnoreCase("0"))
            progressBar.setVisibility(View.VISIBLE);
    }
    @Override
    protected Void doInBackground(Void... voids) {
        Log.e(TAG, "doInBackground: 1");
        // Checked only once, before the request is built; a later cancel does not stop the upload.
        if(isCancelled())
            return null;
        Log.e(TAG, "doInBackground: 2");
        MultipartUtility multipartUtility;
        JSONObject data = new JSONObject();
        url = Constants.RESPONDER_AUTO_LOGIN_LOGOUT_URL;
        try {
            multipartUtility = new MultipartUtility(url, "UTF-8");

            try {
                // Null company or IMEI values are left out of the payload, while is_available is
                // always sent.
                if (security_company != null)
                    data.put("security_company", security_company.trim());
                if (imei != null)
                    data.put("imei", imei);
                data.put("is_available", isAvailable);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "**************************");
            Log.e(TAG, "RESPONDER AUTO LOGIN_LOGOUT:: isAvailable= "+isAvailable+" IMEI= "+imei+" security_company ="+security_company);
            Log.e(TAG, "**************************");
            String token = new AESBase64Wrapper().encryptAndEncode(data.toString());

            multipartUtility.addFormField("token", token);

            // On an IOException response keeps its earlier value, null on the first run.
            response = multipartUtility.finish();

            Log.e(TAG, "RESPONDER AUTO LOGIN_LOGOUT: RESPONSE" + response);

        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The reply is encrypted as well, so it is decrypted before parsing. A failure here is
            // caught and leaves response as it was.
            response = new AESBase64Wrapper().decodeAndDecrypt(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null) {
            try {
                jsonObject = new JSONObject(response);
                // Status and Message sit inside the reply's "data" object, not at its top level.
                jsonObject = jsonObject.getJSONObject("data");
                status = jsonObject.getInt("Status");
                message = jsonObject.getString("Message");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(status != 0) {
            if (status == 200) {
                // Only the unavailable ("0") case changes local state; a successful "available"
                // update has no effect here.
                if(isAvailable.equals("0")) {
                    SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", false).apply();
                    Intent intent;
                    // The stored IS_COMPANY_NAME_INLIST flag chooses between the responder and the
                    // standard panic screen.
                    if(SplashScreen.preferences.getBoolean("IS_COMPANY_NAME_INLIST", false)){
                        intent = new Intent(context, PressButtonResponder.class);
                    }else{
                        intent = new  Intent(context, PressButton.class);
                    }
                    // Tells the next screen that it was opened from the responder flow.
                    intent.putExtra("FROM_RESPONDER", true);
                    context.startActivity(intent);
                    ((Activity)context).finish();
                }
            }
        }
        // Runs whatever the status was, so the bar shown in onPreExecute is hidden after failures
        // too.
        if(isAvailable.equalsIgnoreCase("0"))
            progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows a message in a dialog that cannot be cancelled and has a single OK button that closes
     * it.
     */
    public void showDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}

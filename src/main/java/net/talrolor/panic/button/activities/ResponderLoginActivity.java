/*
 * Signs a responder in and handles password-reset requests. On start it reads the stored contact,
 * email, company name and push token from default shared preferences, works out a device id, and
 * binds the three buttons. Login and reset each send a POST through the MyVolley queue. The single
 * form field "token" of each request carries an AESBase64Wrapper-encrypted JSON body, and replies
 * are decrypted and read from a "data" object. A login with status 200 stores the user's name,
 * image and login time in SplashScreen.preferences, records a start location and replaces the task
 * with ResponderHome; reset replies are shown in a dialog.
 */
package net.talrolor.panic.button.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.button.Connectivity;
import net.talrolor.panic.button.GPSLocationService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.interfaces.NetWorkRequestConfig;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;
import net.talrolor.panic.button.utility.MyVolley;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponderLoginActivity extends AppCompatActivity {
    private static final String TAG = ResponderLoginActivity.class.getSimpleName();
    private EditText resContactNum, resPassword;
    private Button resLoginBtn, resRegistrationBtn, responderForgotPassword;
    /**
     * Filled by validate(): contact is the trimmed number and password is the md5Password result;
     * the login request's getParams reads both.
     */
    private String contact, password;
    private ProgressBar progress;
    private Context context;
    private SharedPreferences preferences;
    /**
     * Loaded from preferences in onCreate. The reset dialog overwrites resContact and resEmail
     * with what the user submits, and validate() reloads companyName.
     */
    private String resContact, resEmail, companyName;
    /**
     * imei and token are sent in request bodies. token comes from the "regId" preference or, when
     * that is blank, from FirebaseInstanceId.
     */
    private String token, imei, url;
    private WebView webView;

    /**
     * Non-cancelable notice that the network is down. Pressing OK dismisses the dialog and
     * finishes the activity, so the user leaves the login screen instead of staying on it offline.
     */
    public void showConformation() {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
        dialog_builder.setMessage("Please Check your internet connection!");
        dialog_builder.setCancelable(false);
        dialog_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alert = dialog_builder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_login);
        context = this;

        // The default preferences are read here, while validate() and the login success path use
        // SplashScreen.preferences. companyName defaults to "" here but to "not available" in
        // validate().
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        resContact = preferences.getString("user_mobile_no", "").trim();
        resEmail = preferences.getString("user_email", "").trim();
        companyName = preferences.getString("company_name", "");
        token = preferences.getString("regId", "");
        // A missing or blank stored registration id falls back to the current Firebase instance
        // token.
        if (token == null || token.equalsIgnoreCase("")) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        imei = getIMEI();
        // initView must run before any listener is set, since the button fields are null until it
        // assigns them.
        initView();

        // Checked once at launch; starting offline shows the blocking dialog.
        if (!(new Connectivity(this).isAvailable())) {
            showConformation();
        }

        resLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked again on each tap because the network may drop after
                // launch. validate() also fills contact, password and companyName, which
                // loginResponder's request reads.
                if (new Connectivity(ResponderLoginActivity.this).isAvailable()) {
                    if (validate()) {
                        loginResponder();
                    }
                } else {
                    Toast.makeText(ResponderLoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        resRegistrationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ResponderLoginActivity.this, ResponderRegistrationActivity.class));
            }
        });

        responderForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

    }

    /**
     * Returns "" when READ_PHONE_STATE is not granted. Otherwise it returns the telephony device
     * id, or the Settings.Secure ANDROID_ID when the device id is null. The result is sent as
     * "imei" in both requests.
     */
    @SuppressLint("HardwareIds")
    private String getIMEI() {
        String deviceId;
        TelephonyManager telephonyManager;
        telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            deviceId = "";
            return deviceId;
        }
        deviceId = telephonyManager.getDeviceId();
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        Log.e(TAG, "getIMEI: AFTER " + deviceId);
        return deviceId;
    }

    /**
     * Shows a non-cancelable form prefilled with the stored contact and email; the only way to
     * close it is a valid submit.
     */
    private void showForgotPasswordDialog() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_forgot_password, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        dialog.setCancelable(false);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView etResContact = view.findViewById(R.id.et_res_contact);
        TextView etResEmail = view.findViewById(R.id.et_res_email);
        CardView cvSubmit = view.findViewById(R.id.cv_submit);
        etResContact.setText(resContact);
        etResEmail.setText(resEmail);



        cvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submitted values replace the resContact and resEmail fields. submitDetails'
                // getParams reads these fields rather than its own arguments, so this assignment
                // must come before the call.
                resContact = etResContact.getText().toString().trim();
                resEmail = etResEmail.getText().toString().trim();
                // Contact, email and company name must all be non-empty. The company name cannot
                // be edited here, so a blank stored value rejects every submit until validate()
                // has set it, at least to "not available".
                if (resContact == null || resContact.length() == 0 || resEmail == null || resEmail.length() == 0 || companyName == null || companyName.length() == 0) {
                    Toast.makeText(context, "Invalid Details", Toast.LENGTH_SHORT).show();
                } else {
                    submitDetails(resContact, resEmail);
                    dialog.dismiss();

                }
            }
        });

        dialog.show();
    }

    /**
     * Posts a reset request for the given contact and email; the spinner shown here is hidden by
     * whichever listener runs.
     */
    private void submitDetails(final String contact, final String email) {
        //loading starts
        progress.setVisibility(View.VISIBLE);
        StringRequest request = new StringRequest(Request.Method.POST, Constants.RESPONDER_FORGOT_PASSWORD_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //decryption
                        Log.e(TAG, "EncryptedResponse: " + response);
                        // If decryption throws, msg stays null, parsing below falls into a catch,
                        // and only the spinner is hidden.
                        String msg = null;
                        try {
                            msg = new AESBase64Wrapper().decodeAndDecrypt(response);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e(TAG, "GETDetails:onResponse: " + msg);
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            // Reset replies use lowercase keys "status" and "msg" under "data".
                            // status is read, but the dialog depends only on a non-empty msg.
                            JSONObject jsonData=jsonObject.getJSONObject("data");
                            String status=jsonData.getString("status");
                            String message = jsonData.getString("msg");
                            if (message != null && !message.equalsIgnoreCase("")) {
                                showForgotPasswordResponse(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        progress.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //loading stops and error loading occurs
                        try {
                            //Raw network response data
                            NetworkResponse networkResponse = error.networkResponse;
                            // The error body is parsed as plain JSON with a "Message" key and is
                            // not decrypted. An error with no network response only hides the
                            // spinner.
                            if (networkResponse != null) {
                                String errorString = new String(networkResponse.data);
                                String message = new JSONObject(errorString).getString("Message");
                                Toast.makeText(ResponderLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        progress.setVisibility(View.GONE);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {

                    // In the reset payload the company goes under "security_company_name" and the
                    // push token under "token", which is separate from the outer form field also
                    // named "token".
                    jsonObject.put("imei", imei);
                    jsonObject.put("contact_no", resContact);
                    jsonObject.put("email", resEmail);
                    jsonObject.put("security_company_name", companyName);
                    jsonObject.put("token", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //encrypt json here, first then add below.
                String encryptedJson = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                // The server receives one form field holding the encrypted JSON text.
                param.put("token", encryptedJson);

                Log.d("TAG", "ResponderForgotPassword:  " + jsonObject.toString());
                Log.d("TAG", "ResponderForgotPassword:  " + encryptedJson);
                Log.d("TAG", "ResponderForgotPassword:  " + param.toString());
                return param;
            }
        };
        // 30 second timeout, up to 5 retries
        request.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, 1.0f));
        MyVolley.getInstance(ResponderLoginActivity.this).addToRequestQueue(request);

    }

    /**
     * Cancelable dialog showing the server's reset message; OK only dismisses it.
     */
    private void showForgotPasswordResponse(String msg) {
        final View view = getLayoutInflater().inflate(R.layout.dialog_forgot_pwd_response, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        dialog.setCancelable(true);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvForgotPasswordResponse = view.findViewById(R.id.tv_res_forgot_password_response);
        CardView cvOK = view.findViewById(R.id.cv_ok);
        tvForgotPasswordResponse.setText(msg);
        cvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Posts the login request built from the fields set by validate(). The GPSLocationService is
     * created up front so the response listener can read a location.
     */
    private void loginResponder() {
        final GPSLocationService gpsLocationService = new GPSLocationService(ResponderLoginActivity.this);
        //loading starts
        progress.setVisibility(View.VISIBLE);
        StringRequest request = new StringRequest(Request.Method.POST, Constants.RESPONDER_LOGIN_URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // status stays 0 when decryption or parsing fails, which leads to the final branch
                // below. message is then null, so no toast appears.
                int status = 0;
                String message = null;
                JSONObject data = null;
                //decryption
                Log.e(TAG, "EncryptedResponse: " + response);
                String msg = null;
                try {
                    msg = new AESBase64Wrapper().decodeAndDecrypt(response);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "GETDetails:onResponse: " + msg);

                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    // Login replies use capitalized "Status" and "Message" under "data", unlike
                    // the reset reply.
                    data = jsonObject.getJSONObject("data");
                    status = data.getInt("Status");
                    message = data.getString("Message");

                    // Runs for any parsed reply, before status is checked, and only when no start
                    // location is held yet. Both branches fetch the location again and save it as
                    // latitude and longitude joined by a colon, e.g. 12.5 and 77.25 become
                    // "12.5:77.25". commit writes synchronously. An exception here skips the rest
                    // of the try, but status and message are already set.
                    if (ResponderHome.START_LOCATION == null) {
                        ResponderHome.START_LOCATION = gpsLocationService.getLocation();
                        if (ResponderHome.START_LOCATION.getLatitude() == 0.0) {
                           ResponderHome.START_LOCATION = gpsLocationService.getLocation();
                            String lat = String.valueOf(ResponderHome.START_LOCATION.getLatitude());
                            String lon = String.valueOf(ResponderHome.START_LOCATION.getLongitude());
                            preferences.edit().putString("START_LOCATION", lat + ":" + lon).commit();
                        } else {
                            ResponderHome.START_LOCATION = gpsLocationService.getLocation();
                            String lat = String.valueOf(ResponderHome.START_LOCATION.getLatitude());
                            String lon = String.valueOf(ResponderHome.START_LOCATION.getLongitude());
                            preferences.edit().putString("START_LOCATION", lat + ":" + lon).commit();

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();

                }


                // 200 is success. 404, or any other status that came with a message, only shows
                // the server message as a toast.
                if (status == 200) {
                    //success
                    SplashScreen.preferences.edit().putBoolean("isResponderLoggedIn", true).apply();
                    SplashScreen.preferences.edit().putBoolean("didResponderLoggedInNow", true).apply();
                    Intent intent = new Intent(ResponderLoginActivity.this, ResponderHome.class);
                    try {
                        // The pattern gives a 12-hour time with an AM/PM marker, followed by
                        // day-month-year. Three y letters still print the full year.
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a dd-MM-yyy");
                        // Name and image come from the first element of the "response" array. A
                        // missing key skips storing all three values, but the navigation below
                        // still happens.
                        String name = data.getJSONArray("response").getJSONObject(0).getString("first_name") +" "+
                                data.getJSONArray("response").getJSONObject(0).getString("last_name");
                        String image = data.getJSONArray("response").getJSONObject(0).getString("image");
                        String lastLoginTime = sdf.format(Calendar.getInstance().getTime());

                        SplashScreen.preferences.edit().putString("name",name).apply();
                        SplashScreen.preferences.edit().putString("image",image).apply();
                        SplashScreen.preferences.edit().putString("lastLoginTime",lastLoginTime).apply();



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // NEW_TASK with CLEAR_TASK removes this and every earlier activity from the
                    // task, so Back from ResponderHome does not return here. ResponderHome
                    // receives the company name as the extra "COMPANY".
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("COMPANY", companyName);
                    startActivity(intent);
                    finish();
                    // A PressButton screen that is still running is also finished through its
                    // static context reference.
                    if (PressButton.isActivityRunning) {
                        PressButton.pressButtonCtx.finish();
                    }
                } else if (status == 404) {
                    Toast.makeText(ResponderLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (message != null) {
                    Toast.makeText(ResponderLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                }

                progress.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //loading stops and error loading occurs
                Log.v("onError_loginResponder", error.toString());
                // The Volley error text is always toasted first; a server body with a "Message"
                // key adds a second toast.
                Toast.makeText(ResponderLoginActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
                try {
                    //Raw network response data
                    NetworkResponse networkResponse = error.networkResponse;
                    String errorString = "";
                    if (networkResponse != null) {
                        errorString = new String(networkResponse.data);
                        String message = new JSONObject(errorString).getString("Message");
                        Log.v("onError_loginResponder", networkResponse.toString());
                        Toast.makeText(ResponderLoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
                progress.setVisibility(View.GONE);
            }
        }) {

            // The login payload carries the hashed password from validate() and puts the company
            // under "security_company"; no push token is included.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();

                JSONObject jsonObject = new JSONObject();
                try {

                    jsonObject.put("imei", imei);
                    jsonObject.put("contact_no", contact);
                    jsonObject.put("password", password);
                    jsonObject.put("security_company", companyName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //encrypt json here, first then add below.
                String encryptedJson = new AESBase64Wrapper().encryptAndEncode(jsonObject.toString());
                param.put("token", encryptedJson);


                Log.d("loginResponder_encypted", encryptedJson);
                Log.d("TAG", param.toString());
                return param;
            }
        };
        // 30 second timeout, up to 5 retries
        request.setRetryPolicy(new DefaultRetryPolicy(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS, NetWorkRequestConfig.DEFAULT_MAX_RETRIES, 1.0f));
        MyVolley.getInstance(ResponderLoginActivity.this).addToRequestQueue(request);

    }


    /**
     * Binds the main layout's views; must run before listener setup in onCreate.
     */
    private void initView() {
        resContactNum = (EditText) findViewById(R.id.responder_contact_num);
        resPassword = (EditText) findViewById(R.id.responder_password);
        resLoginBtn = (Button) findViewById(R.id.responder_login_btn);
        resRegistrationBtn = (Button) findViewById(R.id.responder_registration_btn);
        responderForgotPassword = (Button)findViewById(R.id.responder_forgot_password);
        progress = (ProgressBar) findViewById(R.id.progressBar);

    }

    /**
     * Reads the form into the fields used by the login request and reports whether both inputs are
     * non-empty, flagging the first empty one with an error. An empty contact returns false before
     * the password is checked.
     */
    public boolean validate() {

        contact = resContactNum.getText().toString().trim();
        // password holds the md5Password result, so the emptiness test below re-reads the raw
        // field instead of checking this value.
        password = ResponderRegistrationActivity.md5Password(resPassword.getText().toString().trim());
        companyName = SplashScreen.preferences.getString("company_name", "not available").trim();

        Log.e(TAG, "validate: " + contact + ":" + companyName);

        if (contact.length() == 0) {
            resContactNum.setError("Contact is required!");
            return false;
        }
        if (resPassword.getText().toString().trim().length() == 0) {
            resPassword.setError("Password is required!");
            return false;
        }
        return true;
    }

}

/*
 * Shows the logged-in responder's saved profile and tells the server the responder is on duty.
 * onCreate reads the default preferences and the COMPANY extra, fills the views and wires logout,
 * then picks one of two server calls from a one-shot flag. reportAvailability gathers the
 * location, push token and device id and hands them to ResponderUpdateAsync. getIMEI supplies the
 * device id that both tasks send.
 */
package net.talrolor.panic.button.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.async.ResponderAutoLoginLogoutAsync;
import net.talrolor.panic.button.async.ResponderUpdateAsync;
import net.talrolor.panic.button.utility.Constants;

/**
 * The logged-in responder's screen, opened by ResponderLoginActivity with the String extra
 * COMPANY. It shows the name, image and last login time the login stored. Right after a login
 * (pref didResponderLoggedInNow) it reports the responder as available ("1") at the start
 * location; otherwise it re-announces the login through ResponderAutoLoginLogoutAsync. Logout
 * sends is_available "0", which returns to the panic screen and clears isResponderLoggedIn.
 */
public class ResponderHome extends AppCompatActivity {
    private static final String TAG = ResponderHome.class.getSimpleName();
    /**
     * The location taken at login. Null until a login sets it.
     */
    public static Location START_LOCATION;
    private TextView tvName, tvLastLogin;
    private ImageView imgResponder;
    private Button btnLogout;
    private ProgressBar progress;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate and then reused by the logout listener and by both tasks, so they keep
     * the same values for the life of this screen.
     */
    private String company, imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.responder_home_activity);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        company = getIntent().getStringExtra("COMPANY");
        // Empty when READ_PHONE_STATE is not granted; that empty value is what the tasks then
        // send.
        imei = getIMEI();

        tvName = (TextView) findViewById(R.id.responder_name);
        tvLastLogin = (TextView) findViewById(R.id.responder_last_login);
        imgResponder = (ImageView) findViewById(R.id.responder_image);
        btnLogout = (Button) findViewById(R.id.responder_logout_btn);
        progress = (ProgressBar) findViewById(R.id.progressBar);

        tvName.setText(preferences.getString("name", ""));
        // A value that was never stored fills the string resource with an empty text instead of
        // failing.
        tvLastLogin.setText(getString(R.string.responder_last_login, preferences.getString("lastLoginTime", "")));
        String image = preferences.getString("image", "");
        // With no stored image the layout's own drawable stays; otherwise the same drawable shows
        // while the image loads and if loading fails.
        if (image != null && !image.equals("")) {
            Picasso.with(this)
                    .load(image)
                    .error(R.drawable.responder_button)
                    .placeholder(R.drawable.responder_button)
                    .into(imgResponder);
        }

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Availability "0" marks a logout; the shared progress bar is handed to the task
                // to show while it runs.
                new ResponderAutoLoginLogoutAsync(ResponderHome.this, company, imei, "0", progress).execute();
            }
        });

        // The flag is a one-shot: it is cleared before the report, so recreating this screen, for
        // example on rotation, takes the else branch instead of reporting again.
        if (preferences.getBoolean("didResponderLoggedInNow", false)) {
            preferences.edit().putBoolean("didResponderLoggedInNow", false).apply();
            reportAvailability();
        } else {
            new ResponderAutoLoginLogoutAsync(this, company, imei, "1", progress).execute();
        }
    }

    private void reportAvailability() {
        // START_LOCATION is lost when the process restarts; the login also kept it as "lat:lon".
        String latitude = null, longitude = null;
        // The in-memory location is preferred; the saved "lat:lon" text is the fallback, e.g.
        // "-33.9:18.4" gives "-33.9" and "18.4". With neither, both coordinates stay null.
        if (START_LOCATION != null) {
            latitude = String.valueOf(START_LOCATION.getLatitude());
            longitude = String.valueOf(START_LOCATION.getLongitude());
        } else if (preferences.getString("START_LOCATION", "").contains(":")) {
            String[] latLon = preferences.getString("START_LOCATION", "").split(":");
            latitude = latLon[0];
            longitude = latLon[1];
        }
        // An empty saved token falls back to Firebase's current token, which may still be null if
        // none has been issued yet.
        String token = preferences.getString("regId", "");
        if (token == null || token.equalsIgnoreCase("")) {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        // Arguments are positional: company, token, coordinates, imei and availability "1" are
        // filled, and every other position is null.
        new ResponderUpdateAsync(this, Constants.RESPONDER_UPDATE_URL, company, null, null, null, null,
                null, token, latitude, longitude, null, imei, "1", null, null).execute();
    }

    @SuppressLint("HardwareIds")
    private String getIMEI() {
        // Without the phone-state permission it returns an empty string before asking for the
        // device id at all.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        String deviceId = telephonyManager.getDeviceId();
        // getDeviceId can give null, and then the Settings ANDROID_ID is used instead.
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // This logs the id at error level on every call.
        Log.e(TAG, "getIMEI: AFTER " + deviceId);
        return deviceId;
    }
}

package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher. Holds the default preferences for the other classes, asks in one request for the
 * runtime permissions not yet granted that the screens use without asking, and when the user has
 * answered, whatever the answer, opens the screen the saved state calls for: ResponderHome while
 * a responder is logged in, the panic screen Registration chose after a registration, else
 * Registration.
 */
public class SplashScreen extends Activity {

    public static SharedPreferences preferences;
    private static final int REQUEST_PERMISSIONS = 1;
    /** The device id (Registration), SMS and recording (panic screen), photo storage (Registration),
     * location (GPSLocationService) and calls (ResponderNotification). */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            saveToken(this, token);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty())
            openScreen();
        else
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        openScreen();
    }

    private void openScreen() {
        Intent intent;
        if (preferences.getBoolean("isResponderLoggedIn", false)) {
            intent = new Intent(this, ResponderHome.class);
            intent.putExtra("COMPANY", preferences.getString("company_name", ""));
        } else if (preferences.getBoolean("valid_user", false)) {
            if (preferences.getBoolean("IS_COMPANY_NAME_INLIST", false)) {
                intent = new Intent(this, PressButtonResponder.class);
            } else {
                intent = new Intent(this, PressButton.class);
            }
        } else {
            intent = new Intent(this, Registration.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Stores the push token where its readers look for it: "regId" in the file
     * "successive_firebase" (Registration) and in the default preferences (the panic screen and
     * the responder login).
     */
    public static void saveToken(Context context, String token) {
        context.getSharedPreferences("successive_firebase", 0).edit().putString("regId", token).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("regId", token).apply();
    }
}

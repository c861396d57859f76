package net.talrolor.panic.button.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Launcher. Holds the default preferences for the other classes and opens the screen the saved
 * state calls for: ResponderHome while a responder is logged in, the panic screen Registration
 * chose after a registration, else Registration.
 */
public class SplashScreen extends Activity {

    public static SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            saveToken(this, token);
        }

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

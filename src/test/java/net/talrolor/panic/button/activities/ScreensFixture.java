package net.talrolor.panic.button.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import net.talrolor.panic.button.RestApi;
import net.talrolor.panic.button.utility.Constants;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;

import standin.host.Host;

import static org.robolectric.Shadows.shadowOf;

/** A user as a registration leaves it: on the server stand-in, in the prefs, with a GPS fix. */
class ScreensFixture {

    static final String CONTACT = "0825550101";

    /** Starts the app (its permissions granted), registers a new device at the stand-in and saves what Registration saves. Returns the imei. */
    static String registeredUser(boolean companyInList) {
        Application app = (Application) Host.app();
        Host.launch();
        String imei = "screens-" + System.nanoTime();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        HashMap<String, String> form = new HashMap<>();
        form.put("imei", imei);
        form.put("user_fname", "Ann");
        form.put("user_lname", "Lee");
        form.put("user_mobile_no", "0821234567");
        form.put("security_company_name", "Own Guard");
        new RestApi().getResponseNew(Constants.REGISTRATION_URL, form);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("valid_user", true)
                .putBoolean("IS_COMPANY_NAME_INLIST", companyInList).putString("company_name", "Own Guard")
                .putString("company_number", "0111234567").putString("contact1", CONTACT).apply();
        Host.locateAt(-26.2041, 28.0473);
        return imei;
    }

    /** The panic screen as Registration opens it (no home countdown). */
    static ActivityController<PressButton> openPressButton() {
        Intent intent = new Intent(Host.app(), PressButton.class).putExtra("FROM_REGISTRATION", true);
        ActivityController<PressButton> controller = Robolectric.buildActivity(PressButton.class, intent).setup();
        Host.waitFor(() -> true);
        return controller;
    }

    static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}

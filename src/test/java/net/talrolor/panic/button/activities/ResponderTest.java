/*
 * Tests the responder side of the app: the registration form, login errors and success, forgot
 * password, ResponderHome reporting availability and location, logout, and an alert push that
 * becomes a notification opening ResponderNotification. setUp clears the static
 * ResponderHome.START_LOCATION and makes a contact and device id unique to the run. It also stores
 * the company name in the default preferences and fixes the location. registerResponder posts a
 * responder straight to the server. responder() finds this run's row by contact, and started()
 * searches an activity's started intents for one target class.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.button.MyFirebaseMessagingService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class ResponderTest {

    private static final String COMPANY = "Responder Test Security";
    /**
     * The fixed position; the server stores it as String.valueOf of each value, for example
     * "-26.2041".
     */
    private static final double LAT = -26.2041, LNG = 28.0473;
    private SharedPreferences preferences;
    private String contact, imei;

    @Before
    public void setUp() {
        Host.launch();
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // A static field, reset so that a value left by an earlier test cannot reach this one.
        ResponderHome.START_LOCATION = null;
        // "08" plus nanoTime mod 100000000, for example 123456789012 gives "0856789012"; a small
        // remainder gives fewer digits, since there is no padding.
        contact = "08" + (System.nanoTime() % 100000000L);
        imei = "resp-" + System.nanoTime();
        // commit() writes at once, so the screens built later read the company.
        preferences.edit().putString("company_name", COMPANY).commit();
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        Host.locateAt(LAT, LNG);
    }

    /** A responder registered on the stand-in, as the registration screen sends one. */
    private void registerResponder(String email) throws Exception {
        MultipartUtility request = new MultipartUtility(Constants.RESPONDER_REGISTRATION_URL, "UTF-8");
        request.addFormField("token", new AESBase64Wrapper().encryptAndEncode(new JSONObject().put("first_name", "Sam")
                .put("last_name", "Dube").put("contact_no", contact).put("email", email).put("imei", imei)
                .put("password", ResponderRegistrationActivity.md5Password("secret")).put("security_company", COMPANY).toString()));
        request.finish();
    }

    /**
     * Returns the first row with this run's contact, or null; callers use the result directly, so
     * a missing row fails the test.
     */
    private Map<String, Object> responder() {
        for (Map<String, Object> r : ServerStandIn.responders())
            if (contact.equals(r.get("contact_no"))) return r;
        return null;
    }

    private static Intent started(Activity activity, Class<?> target) {
        Intent intent;
        // Pops intents until one targets the class; any popped before it are lost, intents without
        // a component are skipped, and null means none matched.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName()))
                return intent;
        }
        return null;
    }

    private ResponderLoginActivity login(String password) {
        ResponderLoginActivity login = Robolectric.buildActivity(ResponderLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.responder_contact_num)).setText(contact);
        ((EditText) login.findViewById(R.id.responder_password)).setText(password);
        login.findViewById(R.id.responder_login_btn).performClick();
        return login;
    }

    @Test
    public void registerSendsTheFormAndReturnsToThePanicScreen() {
        ResponderRegistrationActivity activity = Robolectric.buildActivity(ResponderRegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.responder_first_name)).setText("Sam");
        ((EditText) activity.findViewById(R.id.responder_last_name)).setText("Dube");
        ((EditText) activity.findViewById(R.id.responder_contact)).setText(contact);
        ((EditText) activity.findViewById(R.id.responder_email)).setText("sam@example.org");
        ((EditText) activity.findViewById(R.id.responder_reg_password)).setText("secret");
        activity.findViewById(R.id.responder_register_btn).performClick();

        Host.waitFor(activity::isFinishing);
        Map<String, Object> r = responder();
        assertEquals("Sam", r.get("first_name"));
        assertEquals(COMPANY, r.get("security_company"));
        // The stored password is this fixed hex string and not the typed "secret".
        assertEquals("5eb65d433a752f20d1da4eb86c784c8a", r.get("password"));
        assertEquals(String.valueOf(LAT), r.get("lat"));
        // The panic screen was started on the way out.
        assertNotNull(started(activity, PressButton.class));
    }

    @Test
    public void loginShowsEmptyFieldAndWrongPasswordMessages() throws Exception {
        registerResponder("sam@example.org");
        ResponderLoginActivity activity = login("");
        assertEquals("Password is required!", ((EditText) activity.findViewById(R.id.responder_password)).getError().toString());
        ((EditText) activity.findViewById(R.id.responder_contact_num)).setText("");
        activity.findViewById(R.id.responder_login_btn).performClick();
        assertEquals("Contact is required!", ((EditText) activity.findViewById(R.id.responder_contact_num)).getError().toString());

        // A fresh screen, so the wrong password reaches the server, whose refusal comes back as a
        // toast.
        login("wrong");
        Host.waitFor(() -> "Incorrect password.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgotPasswordSendsTheTypedDetailsAndShowsTheServerReply() throws Exception {
        registerResponder("sam@example.org");
        ResponderLoginActivity activity = Robolectric.buildActivity(ResponderLoginActivity.class).setup().get();
        activity.findViewById(R.id.responder_forgot_password).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) form.findViewById(R.id.et_res_contact)).setText(contact);
        ((TextView) form.findViewById(R.id.et_res_email)).setText("sam@example.org");
        form.findViewById(R.id.cv_submit).performClick();

        // The form is replaced by a second dialog that holds the server's reply.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != form);
        TextView reply = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_res_forgot_password_response);
        assertEquals("A link to reset your password has been sent to sam@example.org.", reply.getText().toString());
    }

    @Test
    public void loginOpensResponderHomeWhichReportsAvailabilityAndLocation() throws Exception {
        registerResponder("sam@example.org");
        ResponderLoginActivity activity = login("secret");
        Host.waitFor(activity::isFinishing);
        Intent intent = started(activity, ResponderHome.class);
        // The company given to ResponderHome is the one stored in preferences during setUp.
        assertEquals(COMPANY, intent.getStringExtra("COMPANY"));

        ResponderHome home = Robolectric.buildActivity(ResponderHome.class, intent).setup().get();

        assertEquals("Sam Dube", ((TextView) home.findViewById(R.id.responder_name)).getText().toString());
        // Waits for the home screen's location update to reach the server; longitude is stored
        // under "lang".
        Host.waitFor(() -> String.valueOf(LAT).equals(responder().get("lat")));
        assertEquals("1", responder().get("is_available"));
        assertEquals(String.valueOf(LNG), responder().get("lang"));
    }

    @Test
    public void logoutReturnsToThePanicScreen() throws Exception {
        registerResponder("sam@example.org");
        // Preferences that make ResponderHome start as an already logged-in responder.
        preferences.edit().putBoolean("isResponderLoggedIn", true).putBoolean("didResponderLoggedInNow", false)
                .putBoolean("IS_COMPANY_NAME_INLIST", false).commit();
        ResponderHome home = Robolectric.buildActivity(ResponderHome.class,
                new Intent(Host.app(), ResponderHome.class).putExtra("COMPANY", COMPANY)).setup().get();
        // Availability is first seen as "1", so the "0" after logout shows that the logout changed
        // it.
        Host.waitFor(() -> "1".equals(responder().get("is_available")));

        home.findViewById(R.id.responder_logout_btn).performClick();

        Host.waitFor(home::isFinishing);
        assertNotNull(started(home, PressButton.class));
        // The default is true, so false proves the flag was written.
        assertFalse(preferences.getBoolean("isResponderLoggedIn", true));
        assertEquals("0", responder().get("is_available"));
    }

    @Test
    public void alertPushOpensResponderNotificationWhoseCallButtonDials() throws Exception {
        preferences.edit().putBoolean("isResponderLoggedIn", true).commit();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A type "4" message carrying the user's details as JSON; the empty image still lets the
        // alert open.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("type", "4").addData("message",
                new JSONObject().put("user_name", "Zanele Khumalo").put("current_latitude", "-26.1").put("current_longitude", "28.2")
                        .put("contact_no", "0821112222").put("image", "").toString()).build());

        Intent intent = null;
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Keeps the last notification whose saved intent targets ResponderNotification; each saved
        // intent is assumed to name a component.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            Intent saved = shadowOf(n.contentIntent).getSavedIntent();
            if (saved.getComponent().getClassName().equals(ResponderNotification.class.getName())) intent = saved;
        }
        ResponderNotification activity = Robolectric.buildActivity(ResponderNotification.class, intent).setup().get();
        Host.waitFor(() -> "Zanele Khumalo".equals(((TextView) activity.findViewById(R.id.user_name)).getText().toString()));
        assertEquals("0821112222", ((TextView) activity.findViewById(R.id.user_contact)).getText().toString());
        Marker marker = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapForHost().getMarkers().get(0);
        // The latitude string "-26.1" is parsed to a double, hence the small tolerance.
        assertEquals(-26.1, marker.getPosition().latitude, 1e-9);

        // The Call button is found by its text through a search of the whole view tree.
        callButton(activity.getWindow().getDecorView()).performClick();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial intent places a direct call to the alert's contact number.
        assertEquals("tel:0821112222", call.getDataString());

        // Without the location permission the alert shows all the same.
        shadowOf((Application) Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ResponderNotification again = Robolectric.buildActivity(ResponderNotification.class, intent).setup().get();
        Host.waitFor(() -> "Zanele Khumalo".equals(((TextView) again.findViewById(R.id.user_name)).getText().toString()));
    }

    /**
     * Depth-first search that returns the first Button reading "Call", in child order, or null;
     * contentEquals compares the CharSequence text.
     */
    private static Button callButton(View view) {
        if (view instanceof Button && "Call".contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = callButton(((ViewGroup) view).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}

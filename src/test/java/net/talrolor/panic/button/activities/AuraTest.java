/*
 * End-to-end tests of the "aura_service" push. A Firebase message posts a notification whose
 * content intent opens PressButton. For a paid user with an access token, PressButton then starts
 * AuraMapActivity for a new callout; for an unpaid one it must not. setUp gives each run a unique
 * device id, a saved profile with the aura flag on, and a location fix, and the @After clears the
 * paid flag. The paid test follows the map through responder details, texts to contacts, location
 * posts while paused, the rate dialog, dismissal and listener removal.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import net.talrolor.panic.button.MyFirebaseMessagingService;
import net.talrolor.panic.button.R;
import net.talrolor.panic.button.services.BackgroundService;
import net.talrolor.panic.button.utility.AuraApis;
import net.talrolor.panic.button.utility.InAppPurchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.billing.Billing;
import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class AuraTest {

    /**
     * Default preferences of the app, shared by setUp and the tests for seeding and reading values
     * such as the aura access token.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.launch();
        // A fresh device id each run keeps this test's callouts and alerts apart from those other
        // tests left on the server.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("aura-" + System.nanoTime());
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // commit() writes synchronously, so the values are in place before the push or any
        // activity reads them.
        preferences.edit().putBoolean("isAuraServiceActive", true).putString("email", "ann@example.org")
                .putString("fname", "Ann").putString("lname", "Smith").commit();
        Host.locateAt(-26.2041, 28.0473);
    }

    /**
     * Billing.setPaidForTest is process-wide, so it is reset after every test; otherwise the
     * unpaid test could inherit a paid state.
     */
    @After
    public void unpaid() {
        Billing.setPaidForTest(false);
    }

    /** The "aura_service" push, and PressButton opened from its notification. */
    private PressButton auraPushOpensPressButton() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("type", "aura_service").build());
        // The push's notification is taken as the last one posted. Its PendingIntent's saved
        // intent is what a tap would launch.
        List<Notification> all = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        Intent intent = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("aura_service", false));
        // Building PressButton from that intent makes it run as if it had been opened from the
        // notification.
        return Robolectric.buildActivity(PressButton.class, intent).setup().get();
    }

    /**
     * Drains the started-activity queue until an intent targets AuraMapActivity. Other intents are
     * consumed and lost, and null comes back once the queue is empty.
     */
    private static Intent nextAuraMap(PressButton activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AuraMapActivity.class.getName()))
                return intent;
        }
        return null;
    }

    /**
     * Rate dialogs are recognised by a title starting with "Rate". ShadowDialog keeps dismissed
     * dialogs too, so the list size counts how many times one was shown.
     */
    private static List<AlertDialog> rateDialogs() {
        List<AlertDialog> rate = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).startsWith("Rate")) rate.add((AlertDialog) d);
        return rate;
    }

    /**
     * The id is compared as a string because the server record may hold it as a number.
     */
    private static Map<String, Object> callout(String id) {
        for (Map<String, Object> c : ServerStandIn.callouts())
            if (id.equals(String.valueOf(c.get("id")))) return c;
        return null;
    }

    @Test
    public void paidAuraPushOpensTheCalloutMap() {
        // The paid state is stored and the access token saved before the push is sent, since the
        // map intent's Bearer extra is compared with the stored token.
        Billing.setPaidForTest(true);
        new InAppPurchase(Host.app()).processInAppPurchase();
        new AuraApis(Host.app()).getAuraAccessToken();
        Host.waitFor(() -> !preferences.getString("aura_access_token", "").isEmpty());

        PressButton pressButton = auraPushOpensPressButton();
        // A one-element array lets the lambda hand the found intent out of the wait.
        Intent[] map = new Intent[1];
        Host.waitFor(() -> (map[0] = nextAuraMap(pressButton)) != null);
        assertEquals("Bearer " + preferences.getString("aura_access_token", ""), map[0].getStringExtra("intenetAccessToken"));
        assertEquals(-26.2041, map[0].getDoubleExtra("LAST_LATITUDE", 0), 1e-9);
        String id = map[0].getStringExtra("intentCalloutId");

        // The contact is saved before the map opens; the SMS check below expects this number.
        preferences.edit().putString("contact1", "0825550101").commit();
        // The request-log size at this point lets the later POST /api/ppp count include only
        // requests made from the map screen onward.
        int opened = ServerStandIn.requests().size();
        ActivityController<AuraMapActivity> controller = Robolectric.buildActivity(AuraMapActivity.class, map[0]).setup();
        AuraMapActivity aura = controller.get();
        GoogleMap googleMap = ((SupportMapFragment) aura.getSupportFragmentManager().findFragmentById(R.id.map)).getMapForHost();
        // The map's first polyline marks the point where the callout details have loaded, so the
        // text views can be read after it appears.
        Host.waitFor(() -> !googleMap.getPolylines().isEmpty());
        assertEquals("Thabo Mokoena", ((TextView) aura.findViewById(R.id.tv_responder)).getText().toString());
        assertEquals("GRR 101 GP", ((TextView) aura.findViewById(R.id.tv_registration_plate)).getText().toString());
        assertEquals("Granite Rapid Response", ((TextView) aura.findViewById(R.id.tv_responder_company)).getText().toString());
        assertEquals(2, googleMap.getMarkers().size());
        // The device has no tracking link from the own server (not registered there): the contacts get the fix.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        Host.waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null
                && "0825550101".equals(sms.getLastSentMultipartTextMessageParams().getDestinationAddress()));
        // The joined text must end with a maps place link built from the setUp fix,
        // -26.2041,28.0473.
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).endsWith("/maps/place/-26.2041,28.0473"));
        Host.locateAt(-26.3, 28.1);
        // After the fix moves to -26.3, a tap on my_location must move the camera target to the
        // new latitude.
        aura.findViewById(R.id.my_location).performClick();  // the camera follows the user from the last fix
        assertEquals(-26.3, googleMap.getCameraPosition().target.latitude, 1e-9);
        // At least two location posts must reach this callout before the screen is paused.
        Host.waitFor(() -> ((List<?>) callout(id).get("calloutlocations")).size() >= 2);

        // Paused, BackgroundService keeps sending the location.
        controller.pause();
        Intent background;
        // Skips other started services until the BackgroundService intent started by the pause is
        // found.
        do {
            background = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (background.getComponent() == null
                || !background.getComponent().getClassName().equals(BackgroundService.class.getName()));
        Host.locateAt(-26.21, 28.06);
        // The service runs with the intent the activity gave it, after the fix has moved, so the
        // last callout location must become the string "-26.21".
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, background).create().startCommand(0, 1);
        Host.waitFor(() -> {
            List<?> locations = (List<?>) callout(id).get("calloutlocations");
            return "-26.21".equals(((Map<?, ?>) locations.get(locations.size() - 1)).get("latitude"));
        });
        controller.resume();
        service.destroy();  // stopped by onResume

        // The responder arrives: the rate dialog shows once, not again on the next polls.
        Host.waitFor(() -> {
            // Each round advances the main looper 15 s so the screen's timed polling runs until
            // the responder's arrival brings up the rate dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            return rateDialogs().size() == 1;
        });
        rateDialogs().get(0).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Counts GET polls of this callout so far. The wait then needs at least two more, so the
        // screen keeps polling after the dialog closed before the single-dialog assertion runs.
        int polls = Collections.frequency(ServerStandIn.requests(), "GET /panic-api/callouts/" + id);
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return Collections.frequency(ServerStandIn.requests(), "GET /panic-api/callouts/" + id) > polls + 1;
        });
        assertEquals(1, rateDialogs().size());
        // Back from another app (paused, resumed): no second round of texts.
        assertEquals(1, Collections.frequency(ServerStandIn.requests().subList(opened, ServerStandIn.requests().size()), "POST /api/ppp"));

        // Back must mark the callout "dismissed" on the server and finish the map, while
        // PressButton stays open.
        aura.onBackPressed();
        Host.waitFor(() -> "dismissed".equals(callout(id).get("status")));
        assertTrue(aura.isFinishing());
        assertFalse(pressButton.isFinishing());
        // Gone, it no longer gets the location updates its tracking asked for.
        controller.pause().stop().destroy();
        // After destroy, the activity must no longer be among the LocationManager's update
        // listeners.
        assertFalse(shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners().contains(aura));

        // Without the location permission the map still shows the user where the callout was opened.
        shadowOf((Application) Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fresh map opened from the same intent, with location permissions denied, must place
        // its first marker at the intent's LAST_LATITUDE of -26.2041, not at the later fixes -26.3
        // or -26.21.
        AuraMapActivity again = Robolectric.buildActivity(AuraMapActivity.class, map[0]).setup().get();
        Marker user = ((SupportMapFragment) again.getSupportFragmentManager().findFragmentById(R.id.map)).getMapForHost().getMarkers().get(0);
        assertEquals(-26.2041, user.getPosition().latitude, 1e-9);
    }

    @Test
    public void unpaidAuraPushOpensNoAuraScreen() {
        // Without setPaidForTest(true), processInAppPurchase must store isPurchased as false. The
        // default of true in the read means a missing key also fails.
        new InAppPurchase(Host.app()).processInAppPurchase();
        assertFalse(preferences.getBoolean("isPurchased", true));

        int requests = ServerStandIn.requests().size();
        PressButton pressButton = auraPushOpensPressButton();
        // The trial check goes out after the push is handled; a second past it, a callout request and its reply would be in.
        Host.waitFor(() -> ServerStandIn.requests().subList(requests, ServerStandIn.requests().size()).contains("POST /api/trial_details"));
        // After the trial check is seen, the test waits one more second of wall-clock time.
        long until = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > until);

        // Only requests made after the push are searched. No callout POST and no AuraMapActivity
        // start are allowed.
        assertFalse(ServerStandIn.requests().subList(requests, ServerStandIn.requests().size()).contains("POST /panic-api/callouts"));
        assertNull(nextAuraMap(pressButton));
    }
}

/*
 * Drives a new user through the whole Registration form against ServerStandIn, then reopens the
 * screen to check that the saved details come back and that picking a responder-partner company
 * leads to PressButtonResponder. open() builds the screen, waits for its user_details request and
 * clears the queue of started activities. The helpers select, pickContact and tapForResult act as
 * the user does, and they share the registration field. lastStarted empties that queue so that
 * each later check sees only intents started after it. A second test checks that a typed name
 * survives the activity being recreated.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.talrolor.panic.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A new user registers: contacts from the phone book, location by GPS and by map, a company from the list, a photo. */
@RunWith(HostRunner.class)
public class RegistrationJobTest {

    /**
     * The screen under test, read by field, select and pickContact; open() replaces it when the
     * form is reopened after the first save.
     */
    private Registration registration;

    /** Opens Registration. A server's reply comes after the first frame: the stand-in holds it till then. */
    private Registration open() {
        ActivityController<Registration> controller = Robolectric.buildActivity(Registration.class);
        ServerStandIn.holdReplies(() -> {
            controller.setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        });
        Registration screen = controller.get();
        // Waits until the screen has asked for /user_details and hidden its submit progress bar,
        // so the form holds whatever the server answered before any field is touched.
        Host.waitFor(() -> ServerStandIn.requests().stream().anyMatch(r -> r.endsWith("/user_details"))
                && screen.findViewById(R.id.probar_onsubmit).getVisibility() == View.GONE);
        // The result is dropped: the call only empties the queue, so a later lastStarted returns
        // what was started after this point.
        lastStarted(screen);  // the overlay permission screen
        return screen;
    }

    /** Waits 16 ms (a frame) at a time: Picasso hands photos back in timed batches; spinners select on layout. */
    private static void whileTimePasses(BooleanSupplier shown) {
        Host.waitFor(() -> {
            // Each poll advances the main looper by one frame before checking, so work posted with
            // a delay becomes due between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return shown.getAsBoolean();
        });
    }

    private TextView field(int id) {
        return registration.findViewById(id);
    }

    private void select(int spinnerId, String item) {
        // Linear scan by equals: if the item occurs twice the last match is selected, and if it is
        // absent the selection is left unchanged without any failure.
        Spinner spinner = registration.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        Host.waitFor(() -> true);
    }

    /** The latest activity the screen started (and forgets the rest). */
    private static Intent lastStarted(Activity screen) {
        // The first call takes the most recent intent, and the empty-bodied loop discards the rest
        // until null; returns null when nothing was started.
        Intent latest = shadowOf(screen).getNextStartedActivity();
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        return latest;
    }

    private static Intent tapForResult(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return lastStarted(screen);
    }

    private void pickContact(int button, String number) {
        // The reply goes to the intent the tap started, so the screen matches it to its own
        // request; the number travels in the "number" extra.
        shadowOf(registration).receiveResult(tapForResult(registration, button), Activity.RESULT_OK,
                new Intent().putExtra("number", number));
    }

    @Test
    public void newUserRegistersAndTheFormComesBack() throws Exception {
        // A device id unique to this run, so ServerStandIn.user(imei) finds this user and not one
        // saved by an earlier run.
        String imei = "job-" + System.nanoTime();
        Application app = (Application) Host.app();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        // The position the GPS button will read; the map tap below later replaces it as the home
        // location.
        Host.locateAt(-26.2041, 28.0473);
        assertEquals(Registration.class.getName(), Host.launch().getComponent().getClassName());
        registration = open();

        int sent = ServerStandIn.requests().size();  // an empty form shows its first error and sends nothing
        registration.findViewById(R.id.btn_save_details).performClick();
        Host.waitFor(() -> true);
        assertEquals("First name required!", field(R.id.firstName).getError());
        assertEquals(sent, ServerStandIn.requests().size());

        field(R.id.firstName).setText("Ann");
        field(R.id.lastName).setText("Lee");
        field(R.id.email).setText("ann@example.com");
        field(R.id.confirm_email).setText("ann@example.com");
        field(R.id.mobile).setText("0821234567");
        registration.findViewById(R.id.rdbtn_female).performClick();
        registration.findViewById(R.id.notify_contact).performClick();  // no SMS to the contacts (sent 30 s apart)
        select(R.id.spinnerCountry, "South Africa");
        // The company spinner fills only after a country is chosen, so the wait comes before the
        // company is selected by name.
        Host.waitFor(() -> ((Spinner) registration.findViewById(R.id.spinner)).getCount() > 2);
        select(R.id.spinner, "Kestrel Armed Response");
        pickContact(R.id.add_cont1, "0826660001");
        pickContact(R.id.add_cont2, "0827770002");
        select(R.id.spinnerRange, "5");

        registration.findViewById(R.id.ll_location_bygps).performClick();
        assertEquals("Location Update !", ShadowToast.getTextOfLatestToast());
        registration.findViewById(R.id.ll_location_bymap).performClick();
        ((SupportMapFragment) registration.getSupportFragmentManager().findFragmentById(R.id.map_id)).getMapForHost()
                .performMapClick(new LatLng(-33.9249, 18.4241));
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        Intent cropIntent = tapForResult(registration, R.id.thumbnail);
        // The cropper is built from the screen's own intent, hands a PNG file to the picker it
        // started, and its result is then passed back under cropIntent so that Registration
        // accepts it as the answer to its request.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        File picture = new File(app.getFilesDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        shadowOf(registration).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The upload counts as done once the image progress bar hides; the save below needs the
        // photo in place.
        whileTimePasses(() -> registration.findViewById(R.id.progbar_add_image).getVisibility() == View.GONE);

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);  // the photo goes through the app's cache
        registration.findViewById(R.id.btn_save_details).performClick();
        Host.waitFor(registration::isFinishing);

        Map<String, Object> user = ServerStandIn.user(imei);
        assertEquals("0826660001", user.get("first_contact"));
        assertEquals("0827770002", user.get("second_contact"));
        assertEquals("Kestrel Armed Response", user.get("security_company_name"));
        // For example "-33.9249" + " " + "18.4241" gives the expected string, which is the map
        // tap's point.
        assertEquals("-33.9249 18.4241", user.get("home_latitude") + " " + user.get("home_longitude"));
        assertNotNull(user.get("user_photo"));  // set only when the photo's file part came

        Intent panic = lastStarted(registration);
        assertEquals(PressButton.class.getName(), panic.getComponent().getClassName());
        // The panic screen is set up from the intent it was given, as the device would start it.
        Robolectric.buildActivity(PressButton.class, panic).setup();

        // A second open() for the same device id, so the form loads the user who was just saved.
        registration = open();
        Spinner company = registration.findViewById(R.id.spinner);
        // The company spinner selects its saved item only on layout, hence waiting frame by frame.
        whileTimePasses(() -> "Kestrel Armed Response".equals(company.getSelectedItem()));
        // This number was never typed, so it shows that the form was refilled from the saved data.
        assertEquals("0315550133", field(R.id.emergency_number).getText().toString());
        assertEquals("Ann", field(R.id.firstName).getText().toString());
        assertEquals("0827770002", field(R.id.contact2).getText().toString());

        // A listed responder partner: "Notify responders" shows, and the panic screen with responders opens.
        select(R.id.spinner, "Woza");
        assertEquals(View.VISIBLE, registration.findViewById(R.id.send_responder_notification).getVisibility());
        registration.findViewById(R.id.send_responder_notification).performClick();
        registration.findViewById(R.id.btn_save_details).performClick();
        Intent[] next = new Intent[1];  // the form is not finished: on a device CLEAR_TASK closes it
        Host.waitFor(() -> (next[0] = shadowOf(registration).getNextStartedActivity()) != null
                && next[0].getComponent() != null);  // past the storage permission dialog
        assertEquals(PressButtonResponder.class.getName(), next[0].getComponent().getClassName());
        // Both the new company and the notify_responder flag set by the tap at 172 reached the
        // server.
        assertEquals("Woza 1", ServerStandIn.user(imei).get("security_company_name") + " " + ServerStandIn.user(imei).get("notify_responder"));
    }

    @Test
    public void typedDetailsSurviveTheScreenBeingRecreated() {
        // The name is typed after setup, so only the activity's saved state can carry it through
        // recreate().
        ActivityController<Registration> controller = Robolectric.buildActivity(Registration.class).setup();
        ((TextView) controller.get().findViewById(R.id.firstName)).setText("Ann");
        controller.recreate();
        assertEquals("Ann", ((TextView) controller.get().findViewById(R.id.firstName)).getText().toString());
    }
}

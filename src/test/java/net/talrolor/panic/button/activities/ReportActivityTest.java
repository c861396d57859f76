/*
 * Tests ReportActivity, the crime-report screen, which is opened through PressButton's add-alert
 * button once a user has been registered with the server by a direct multipart request. The main
 * test fills the crime type, its flags, details, date and time. It places the location by GPS, by
 * a map tap and by an address search, adds a cropped photo and submits. It then reads the stored
 * report back from ServerStandIn. Other tests cover the order of the validation rules, the map
 * dialog of a screen opened offline without location permission, and a GPS tap made before the map
 * is ready.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class ReportActivityTest {

    /**
     * A fixed device id; the stored report's imei is compared against it.
     */
    private static final String IMEI = "356938035643809";

    private Application app;
    private ReportActivity report;

    @Before
    public void setUp() throws Exception {
        app = (Application) Host.app();
        Host.launch();
        shadowOf((TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Host.locateAt(-26.2100, 28.0350);
        // The server must know this device before the panic screen and the report are used.
        register();

        // The user opens the report from the panic screen's "add alert" button.
        PressButton panic = Robolectric.buildActivity(PressButton.class,
                new Intent(app, PressButton.class).putExtra("FROM_REGISTRATION", true)).setup().pause().get();
        panic.findViewById(R.id.addAlertsBtn).performClick();
        Intent opened;
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (!ReportActivity.class.getName().equals(opened.getComponent().getClassName()));
        report = Robolectric.buildActivity(ReportActivity.class, opened).setup().get();
    }

    @Test
    public void reportWithMapSearchGpsAndPhotoReachesServer() throws Exception {
        // Counted first, so the new report is found at index sent even when earlier tests left
        // reports behind.
        int sent = ServerStandIn.reports().size();
        ((Spinner) report.findViewById(R.id.spinner_type_crime)).setSelection(2);
        report.findViewById(R.id.radio_button_actual).performClick();
        report.findViewById(R.id.radio_button_witnessed).performClick();
        ((EditText) report.findViewById(R.id.edit_type_detail)).setText("Two men broke a car window");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        report.findViewById(R.id.date_text).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The Calendar month is zero-based and so is updateDate, so no adjustment is needed.
        datePicker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker must be closed before the next dialog opens, since
        // ShadowDialog.getLatestDialog is read again.
        Host.waitFor(() -> !datePicker.isShowing());
        report.findViewById(R.id.time_text).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(10, 30);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !timePicker.isShowing());
        assertEquals("10:30", ((TextView) report.findViewById(R.id.time_text)).getText().toString());

        // By GPS: the marker goes on the map.
        GoogleMap map = ((SupportMapFragment) report.getSupportFragmentManager().findFragmentById(R.id.map_id)).getMapForHost();
        report.findViewById(R.id.ll_location_by_gps).performClick();
        // The GPS marker sits at the latitude set by Host.locateAt in setUp.
        assertEquals(-26.2100, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        // On the map: a tap shows the address there; a search shows suggestions, and the picked one is marked.
        report.findViewById(R.id.ll_location_by_map).performClick();
        // The map dialog is reached through the activity's dialog field.
        AutoCompleteTextView search = report.dialog.findViewById(R.id.autoCompleteTextView);
        map.performMapClick(new LatLng(-26.2071, 28.0401));
        // A map tap writes the address of that point into the search box, which is why the text is
        // awaited rather than read at once.
        Host.waitFor(() -> search.getText().toString().startsWith("9 Ember Lane"));
        search.setText("Marula");
        // Moves the clock 600 ms after typing so that any delayed lookup runs before suggestions
        // are awaited.
        shadowOf(report.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.waitFor(() -> search.getAdapter().getCount() > 0);
        assertEquals("Marula Street Police Station, 14 Marula Street, Braamhill, Johannesburg, 2001", search.getAdapter().getItem(0));
        // The drop-down is AutoCompleteTextView's private mPopup, read by reflection so the item
        // is clicked through the list as a user's tap would be.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListPopupWindow dropDown = (ListPopupWindow) popup.get(search);
        search.showDropDown();
        Host.waitFor(() -> dropDown.getListView().getChildCount() > 0);
        dropDown.performItemClick(0);
        // A single marker at the suggestion's latitude shows that the earlier marker was replaced
        // and not added to.
        Host.waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().latitude == -26.2005);
        assertEquals(-26.2005, map.getCameraPosition().target.latitude, 1e-6);
        report.dialog.findViewById(R.id.ok).performClick();

        // The photo: picked, cropped, shown.
        report.findViewById(R.id.image_view).performClick();
        ShadowActivity.IntentForResult toCropper = shadowOf(report).getNextStartedActivityForResult();
        // Only create() is needed: the cropper starts its picker there, and its result is read
        // straight from the shadow.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, toCropper.intent).create().get();
        ShadowActivity.IntentForResult toPicker = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(toPicker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        shadowOf(report).receiveResult(toCropper.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Picasso hands results over in batches every 200 ms of the device's clock.
        Host.waitFor(() -> {
            // 250 ms per poll covers one 200 ms batch each time.
            shadowOf(report.getMainLooper()).idleFor(Duration.ofMillis(250));
            return report.imageView.getDrawable() instanceof BitmapDrawable;
        });

        report.findViewById(R.id.submit_data).performClick();
        // The thank-you message is the sign that the server accepted the report; only then is the
        // stored report read.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && report.getString(R.string.thankyou_crime_alert).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(sent + 1, ServerStandIn.reports().size());
        Map<String, Object> kept = ServerStandIn.reports().get(sent);
        assertEquals(IMEI, kept.get("imei"));
        assertEquals("Burglary", kept.get("type"));
        assertEquals("Two men broke a car window", kept.get("description"));
        assertEquals("1", kept.get("actual"));
        assertEquals("1", kept.get("witnessed"));
        // The privacy box is never tapped here, yet it is stored as "1", so it starts checked; the
        // validation test has to uncheck it.
        assertEquals("1", kept.get("privacy"));
        // The date is stored as dd-MM-yyyy, for example 05-03-2024 for the fifth of March.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(yesterday.getTime()), kept.get("date"));
        // The seconds part is added by the screen, so only the prefix is fixed.
        assertTrue(((String) kept.get("time")).startsWith("10:30:"));
        // Latitude and longitude come from the picked suggestion, not from the GPS or the map tap.
        assertEquals("-26.2005", kept.get("lat"));
        assertEquals("28.0432", kept.get("lng"));
        assertNotNull(kept.get("photo"));
    }

    @Test
    public void validateRulesStopTheReport() {
        int sent = ServerStandIn.reports().size();
        TextView submit = report.findViewById(R.id.submit_data);
        Spinner type = report.findViewById(R.id.spinner_type_crime);
        submit.performClick();
        // The crime-type error is set on the spinner's selected view, since a Spinner has no error
        // of its own.
        assertEquals("Please select crime type.", ((TextView) type.getSelectedView()).getError().toString());

        type.setSelection(1);
        submit.performClick();
        EditText details = report.findViewById(R.id.edit_type_detail);
        assertEquals("Type of crime details required!", details.getError().toString());

        details.setText("A broken gate");
        submit.performClick();
        // Rules are met one at a time in their order: type, details, location, then privacy.
        assertEquals("Please Select Location", ((TextView) report.findViewById(R.id.location_text)).getError().toString());

        report.findViewById(R.id.ll_location_by_gps).performClick();
        CheckBox privacy = report.findViewById(R.id.check_box_privacy);
        // The box starts checked, so it must be cleared to reach the privacy rule.
        privacy.setChecked(false);
        submit.performClick();
        assertEquals("Please select the Privacy and Terms of use", privacy.getError().toString());

        // No date after today: the date picker offers no day after today (the date shown at opening).
        TextView date = report.findViewById(R.id.date_text);
        date.performClick();
        long maxDate = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMaxDate();
        // The latest date offered, formatted like the date text, equals the date shown when the
        // screen opened.
        assertEquals(date.getText().toString(), new SimpleDateFormat("dd-MM-yyyy").format(maxDate));

        Host.waitFor(() -> true);
        // No failed submit sent a report.
        assertEquals(sent, ServerStandIn.reports().size());
    }

    @Test
    public void mapDialogOfAReportOpenedOfflineWithoutLocationPermission() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored right after the offline activity is created,
        // which means only its start-up sees no network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A second ReportActivity built from the same intent, opened while offline and without
        // location permission.
        ReportActivity offline = Robolectric.buildActivity(ReportActivity.class, report.getIntent()).setup().get();
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // Back online, the search box suggests places, and a tap on the map marks the spot.
        offline.findViewById(R.id.ll_location_by_map).performClick();
        AutoCompleteTextView search = offline.dialog.findViewById(R.id.autoCompleteTextView);
        search.setText("Marula");
        shadowOf(offline.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.waitFor(() -> search.getAdapter().getCount() > 0);
        GoogleMap map = ((SupportMapFragment) offline.getSupportFragmentManager().findFragmentById(R.id.map_id)).getMapForHost();
        map.performMapClick(new LatLng(-26.2071, 28.0401));
        // Even without location permission, a tap on the map places a marker at the tapped point.
        assertEquals(-26.2071, map.getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    @Test
    public void gpsTappedBeforeTheMapIsReady() {
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class, report.getIntent());
        // Posted first, the tap runs after onCreate and before the onMapReady that onCreate queues.
        new Handler(Looper.getMainLooper()).post(() -> controller.get().findViewById(R.id.ll_location_by_gps).performClick());
        ReportActivity early = controller.setup().get();

        early.findViewById(R.id.ll_location_by_map).performClick();
        GoogleMap map = ((SupportMapFragment) early.getSupportFragmentManager().findFragmentById(R.id.map_id)).getMapForHost();
        // The marker stands at the GPS position, so the tap made before onMapReady was not lost.
        assertEquals(-26.2100, map.getMarkers().get(0).getPosition().latitude, 1e-6);
    }

    /** The user is registered with the server (as Registration does). */
    private static void register() throws Exception {
        // Posts the same token form that registration sends: the JSON user is encrypted and
        // encoded into one field.
        MultipartUtility upload = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");
        upload.addFormField("token", new AESBase64Wrapper().encryptAndEncode(new JSONObject()
                .put("imei", IMEI).put("user_fname", "Thandi").put("user_mobile_no", "0825550000").toString()));
        upload.finish();
    }

    private File picture() throws Exception {
        // An 80 by 60 PNG written to the cache directory, standing for the photo the picker
        // returns.
        File file = new File(app.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}

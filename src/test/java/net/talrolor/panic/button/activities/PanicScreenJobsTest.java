/*
 * Tests the jobs of the panic home screens: the home and shake countdowns, follow-me, car lookup,
 * emergency dial buttons, the responder badge and responder action, the headset action toggle,
 * audio recording, and the menu, share and rate controls. ScreensFixture registers the user and
 * advances the clock. Outcomes are read from ServerStandIn's alerts, responder notifications and
 * request log, and from Robolectric's started-activity queue, dialogs and toasts. The alert helper
 * tells panic alerts ("1") from follow-me records ("0").
 */
package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.image.MultipartUtility;
import net.talrolor.panic.button.utility.AESBase64Wrapper;
import net.talrolor.panic.button.utility.Constants;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import java.util.Map;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PanicScreenJobsTest {

    @Test
    public void homeCountdownAlertsWhenNotCancelled() {
        String imei = ScreensFixture.registeredUser(false);
        Robolectric.buildActivity(PressButton.class).setup();
        // After 1 s the countdown dialog is showing. After 21 more seconds, with nothing
        // cancelled, a panic alert (isPanic "1") must reach the server.
        ScreensFixture.advance(1);
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
        ScreensFixture.advance(21);
        Host.waitFor(() -> alert(imei, "1") != null);
    }

    @Test
    public void shakeCountdownCancelledSendsNothing() {
        String imei = ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        // The shake countdown dialog is opened directly, and tv_cancel closes it.
        screen.shakeServiceTimerDialog(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        ScreensFixture.advance(25);  // past the countdown's end, where the alert would call the company at once
        // Drains every started activity; none may be an ACTION_CALL.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
        assertNull(alert(imei, "1"));
    }

    @Test
    public void followMeStartsAndStops() {
        String imei = ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        // Tapping follow-me asks for confirmation, and the positive button starts it. After 11 s
        // an active record with isPanic "0" must exist, and a second tap must make it inactive.
        screen.findViewById(R.id.iv_follow_me).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
        ScreensFixture.advance(11);
        Host.waitFor(() -> alert(imei, "0") != null && Boolean.TRUE.equals(alert(imei, "0").get("active")));
        screen.findViewById(R.id.iv_follow_me).performClick();
        Host.waitFor(() -> !Boolean.TRUE.equals(alert(imei, "0").get("active")));
    }

    @Test
    public void carLookupShowsTheVehicle() {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        screen.findViewById(R.id.iv_car_registration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_car_number)).setText("CA123456");
        dialog.findViewById(R.id.cv_submit).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_car_details) != null);
        String details = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_car_details)).getText().toString();
        assertEquals("White Aster Vela (2016), registration CA123456: Reported stolen", details);
    }

    @Test
    public void medicalAndFireButtonsDialTheirNumbers() {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        screen.findViewById(R.id.medical_img_btn).performClick();
        // The buttons use ACTION_DIAL, not ACTION_CALL, with the numbers from the medical and fire
        // string resources.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + screen.getString(R.string.medical), dial.getDataString());
        screen.findViewById(R.id.fire_img_btn).performClick();
        dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + screen.getString(R.string.fire), dial.getDataString());
    }

    @Test
    public void responderBadgeCountsNearbyRespondersAndTheResponderActionNotifiesThem() throws Exception {
        String imei = inListUserWithResponderNearby();
        ActivityController<PressButtonResponder> controller = Robolectric.buildActivity(PressButtonResponder.class,
                new Intent().putExtra("FROM_REGISTRATION", true)).setup();
        TextView badge = controller.get().findViewById(R.id.text_distance);
        // Advancing 10 s lets the distance poll run; the badge must then show one responder
        // nearby.
        ScreensFixture.advance(10);
        Host.waitFor(() -> "1".equals(badge.getText().toString()));
        // Delivering the responder action to the running activity must notify responders without
        // creating a panic alert.
        controller.newIntent(new Intent("com.panic.action.responder"));
        Host.waitFor(() -> notified(imei));
        assertNull(alert(imei, "1"));
    }

    @Test
    public void headsetActionTogglesThePanicCallsTheCompanyAndNotifiesResponders() throws Exception {
        String imei = inListUserWithResponderNearby();
        // With notify_responder on, the headset panic also notifies the nearby responder.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("notify_responder", true).apply();
        ActivityController<PressButtonResponder> controller = Robolectric.buildActivity(PressButtonResponder.class,
                new Intent(HEADSET).putExtra("FROM_REGISTRATION", true)).setup();
        ScreensFixture.advance(1);
        Host.waitFor(() -> alert(imei, "1") != null && notified(imei));
        Intent call = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:0111234567", call.getAction() + " " + call.getDataString());
        ScreensFixture.advance(10);  // the loop's next round: its 1 s wait before the next send has begun
        controller.newIntent(new Intent(HEADSET));
        Host.waitFor(() -> !Boolean.TRUE.equals(alert(imei, "1").get("active")));
        // Distance polls are counted from here so the wait below can require two further polls
        // after the stop.
        int polls = Collections.frequency(ServerStandIn.requests(), DISTANCE);
        ScreensFixture.advance(20);  // two distance polls; a location send still looping would fall between them
        Host.waitFor(() -> Collections.frequency(ServerStandIn.requests(), DISTANCE) >= polls + 2);
        // Exactly one alert for this imei: turning the panic off, and the polls after it, created
        // no second alert.
        assertEquals(1, ServerStandIn.alerts().stream().filter(a -> imei.equals(a.get("imei"))).count());
    }

    @Test
    public void recordingStartsAndStopsAndIsListedFromTheMenu() throws Exception {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        ImageView button = screen.findViewById(R.id.audioRecordingBtn);
        button.performClick();
        // The icon resource shows the recording state: record_active while recording,
        // record_inactive after stopping.
        assertEquals(R.drawable.record_active, shadowOf(button.getDrawable()).getCreatedFromResId());
        // outputFile is a private field of the screen, read by reflection. The file must sit in
        // the BullHorn folder of external storage.
        String file = ReflectionHelpers.getField(screen, "outputFile");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "BullHorn").getPath(), new File(file).getParent());
        button.performClick();
        assertEquals(R.drawable.record_inactive, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals("Stop recording...", ShadowToast.getTextOfLatestToast());
        new File(file).createNewFile();  // the shadow recorder writes no audio
        // The file is created before play_audio is chosen, and the menu item must then open
        // AudioActivity.
        assertEquals(AudioActivity.class.getName(), menu(screen, R.id.play_audio).getComponent().getClassName());
    }

    @Test
    public void menuItemsAndSpreadWordButtonsStartTheirScreens() throws Exception {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        assertEquals(Registration.class.getName(), menu(screen, R.id.update_profile).getComponent().getClassName());
        assertEquals(About.class.getName(), menu(screen, R.id.about).getComponent().getClassName());
        assertEquals(HowToUse.class.getName(), menu(screen, R.id.how_to).getComponent().getClassName());
        assertEquals(HowToUseResponder.class.getName(), menu(screen, R.id.how_to_use_responder).getComponent().getClassName());
        assertEquals(ResponderLoginActivity.class.getName(), menu(screen, R.id.register_login_responder).getComponent().getClassName());
        // For the links, view also fetches the URL and requires HTTP 200.
        assertEquals(Intent.ACTION_VIEW + " " + Constants.PRIVACY_POLICY_URL, view(menu(screen, R.id.policy)));
        assertEquals(Intent.ACTION_VIEW + " " + Constants.TERMS_OF_USE_URL, view(menu(screen, R.id.terms_of_use)));
        screen.findViewById(R.id.shareAppBtn).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " " + screen.getString(R.string.share_app_text), share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.whatsappMsgBtn).performClick();
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp " + screen.getString(R.string.whats_app_text_share), share.getPackage() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        // The rate item, the review button and the like button each open the rate dialog.
        for (Runnable open : new Runnable[]{() -> menu(screen, R.id.rate), () -> screen.findViewById(R.id.rateAppBtn).performClick(),
                () -> screen.findViewById(R.id.likeBtn).performClick()}) {
            open.run();
            AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(true, rate.isShowing());
            assertEquals("Rate " + screen.getString(R.string.app_name), shadowOf(rate).getTitle().toString());
            // The neutral button closes each rate dialog before the next control opens a new one.
            rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            Host.waitFor(() -> true);
        }
    }

    /**
     * HEADSET is the action delivered to PressButtonResponder as the headset event. DISTANCE is
     * the request-log entry for a responder distance poll.
     */
    private static final String HEADSET = "com.truiton.foregroundservice.action.stopforeground";
    private static final String DISTANCE = "POST /api/responder_distance";

    /** A registered user whose company is listed and a responder partner, with one available responder 150 m away. */
    private static String inListUserWithResponderNearby() throws Exception {
        // The company name is unique per run, so only the responder registered here belongs to
        // this user's company.
        String imei = ScreensFixture.registeredUser(true), company = "Badge Guard " + System.nanoTime();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("company_name", company)
                .putString("isResponderPartner", "1").apply();
        // The responder is registered straight through the multipart API with an encrypted token.
        // The "lang" key holds its longitude as the server expects it, and the is_available value
        // of "1" lets the badge count it.
        MultipartUtility request = new MultipartUtility(Constants.RESPONDER_REGISTRATION_URL, "UTF-8");
        request.addFormField("token", new AESBase64Wrapper().encryptAndEncode(new JSONObject().put("first_name", "Sam")
                .put("contact_no", "0835550199").put("password", "x").put("security_company", company)
                .put("is_available", "1").put("lat", "-26.2050").put("lang", "28.0480").toString()));
        request.finish();
        return imei;
    }

    /**
     * True once any responder notification for this imei has been recorded.
     */
    private static boolean notified(String imei) {
        for (Map<String, Object> n : ServerStandIn.responderNotifications()) if (imei.equals(n.get("imei"))) return true;
        return false;
    }

    /**
     * Opens the settings popup and calls its item listener directly for the given item. Returns
     * the next started activity, or null if the item started none.
     */
    private static Intent menu(PressButton screen, int item) {
        screen.findViewById(R.id.settingsBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        return shadowOf(screen).getNextStartedActivity();
    }

    /** What a link opens: the browser gets the page. */
    private static String view(Intent intent) throws Exception {
        assertEquals(200, ((HttpURLConnection) new URL(intent.getDataString()).openConnection()).getResponseCode());
        return intent.getAction() + " " + intent.getDataString();
    }

    /**
     * Returns the first server alert for the imei with the given isPanic flag, "1" for panic and
     * "0" for follow-me, or null.
     */
    private static Map<String, Object> alert(String imei, String isPanic) {
        for (Map<String, Object> a : ServerStandIn.alerts()) if (imei.equals(a.get("imei")) && isPanic.equals(a.get("isPanic"))) return a;
        return null;
    }
}

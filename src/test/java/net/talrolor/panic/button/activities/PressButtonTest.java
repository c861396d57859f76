/*
 * Tests PressButton's trial gating, the stopping of the shake service for a logged-in responder,
 * the full panic alert cycle, and the handling of a server that is down. Each test registers a
 * user through ScreensFixture first. One test sets the server's trial length to zero and restores
 * 30 in a finally block, so later tests still see a running trial. The panic test follows the
 * alert from confirmation through SMS, the company call and periodic location posts to
 * cancellation.
 */
package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.services.ShakeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PressButtonTest {

    @Test
    public void trialRunningKeepsButtonsAndSaysDaysLeft() {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        // The trial check runs after the screen opens, so the test waits for its "Free trial"
        // toast before checking that the panic button is still visible.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Free trial"));
        assertEquals(View.VISIBLE, screen.findViewById(net.talrolor.panic.button.R.id.deactive_panic_img).getVisibility());
    }

    @Test
    public void trialOverHidesThePanicButtons() {
        ScreensFixture.registeredUser(false);
        // Zero trial days makes the server report the trial as over, so both panic images must
        // become GONE.
        ServerStandIn.setTrialDays(0);
        try {
            PressButton screen = ScreensFixture.openPressButton().get();
            View button = screen.findViewById(net.talrolor.panic.button.R.id.deactive_panic_img);
            Host.waitFor(() -> button.getVisibility() == View.GONE);
            assertEquals(View.GONE, screen.findViewById(net.talrolor.panic.button.R.id.active_panic_img).getVisibility());
        } finally {
            ServerStandIn.setTrialDays(30);
        }
    }

    @Test
    public void loggedInResponderOpeningTheAppFreshStopsTheShakeService() {
        ScreensFixture.registeredUser(false);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("isResponderLoggedIn", true).apply();
        PressButtonResponder.shakeServiceIntent = null;  // a new process: no screen has set it yet
        ScreensFixture.openPressButton();
        // With the responder logged in and shakeServiceIntent cleared, opening the screen must
        // stop ShakeService.
        assertEquals(ShakeService.class.getName(), shadowOf((Application) Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void panicAlertEndToEnd() {
        String imei = ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

        // The first press asks for confirmation. After it, the fixture contact gets a text
        // containing a "/ppp/" link, and the company is called at tel:0111234567.
        screen.findViewById(R.id.deactive_panic_img).performClick();
        confirm("Do you really want to send alert?");
        // (texts of earlier tests' senders may still arrive: wait for this alert's)
        Host.waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null
                && String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).contains("/ppp/"));
        assertEquals(ScreensFixture.CONTACT, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("tel:0111234567", shadowOf(screen).getNextStartedActivity().getDataString());

        // The alert's location list must grow from one after 1 s to two after another 11 s.
        ScreensFixture.advance(1);
        Host.waitFor(() -> locations(imei) == 1);
        ScreensFixture.advance(11);  // every 10 s, after a 1 s wait
        Host.waitFor(() -> locations(imei) == 2);

        // A second press asks whether to stop. Once confirmed, the server alert turns inactive and
        // the last text sent is the alert_cancel string.
        screen.findViewById(R.id.deactive_panic_img).performClick();
        confirm(screen.getString(R.string.panic_alert_stop));
        Host.waitFor(() -> !Boolean.TRUE.equals(alert(imei).get("active")));
        Host.waitFor(() -> String.join("", sms.getLastSentMultipartTextMessageParams().getParts())
                .equals(screen.getString(R.string.alert_cancel)));
    }

    @Test
    public void panicPressWhileTheServerIsDownClosesTheWaitDialogAndSaysWhy() {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        // The press and the wait for the wait dialog to close both happen while the server is
        // down, so the request fails before downDuring brings it back.
        ServerStandIn.downDuring(() -> {
            screen.findViewById(R.id.deactive_panic_img).performClick();
            Dialog wait = ShadowDialog.getLatestDialog();
            Host.waitFor(() -> !wait.isShowing());
        });
        assertEquals("Service unavailable", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until the latest dialog is an AlertDialog with exactly this message, then presses its
     * positive button.
     */
    private static void confirm(String message) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> true);
    }

    private static Map<String, Object> alert(String imei) {
        for (Map<String, Object> a : ServerStandIn.alerts()) if (imei.equals(a.get("imei")) && "1".equals(a.get("isPanic"))) return a;
        return null;
    }

    /**
     * Number of locations posted for the imei's panic alert; 0 while no alert exists yet.
     */
    private static int locations(String imei) {
        Map<String, Object> a = alert(imei);
        return a == null ? 0 : ((List<?>) a.get("locations")).size();
    }
}

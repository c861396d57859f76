package net.talrolor.panic.button.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.talrolor.panic.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Map;

import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class PanicScreenJobsTest {

    @Test
    public void homeCountdownAlertsWhenNotCancelled() {
        String imei = ScreensFixture.registeredUser(false);
        Robolectric.buildActivity(PressButton.class).setup();
        ScreensFixture.advance(1);
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());
        ScreensFixture.advance(21);
        Host.waitFor(() -> alert(imei, "1") != null);
    }

    @Test
    public void shakeCountdownCancelledSendsNothing() {
        String imei = ScreensFixture.registeredUser(false);
        ScreensFixture.openPressButton();
        PressButton.pressButtonCtx.shakeServiceTimerDialog(PressButton.pressButtonCtx);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        ScreensFixture.advance(25);
        Host.waitFor(() -> true);
        assertNull(alert(imei, "1"));
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void followMeStartsAndStops() {
        String imei = ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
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
    public void medicalButtonDialsTheMedicalNumber() {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        screen.findViewById(R.id.medical_img_btn).performClick();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + screen.getString(R.string.medical), dial.getDataString());
    }

    @Test
    public void menuAboutOpensAbout() {
        ScreensFixture.registeredUser(false);
        PressButton screen = ScreensFixture.openPressButton().get();
        screen.findViewById(R.id.settingsBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.about));
        assertEquals(About.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activateActionTogglesThePanic() {
        String imei = ScreensFixture.registeredUser(false);
        Robolectric.buildActivity(PressButton.class, new Intent("com.panic.action.activate").putExtra("FROM_REGISTRATION", true)).setup();
        ScreensFixture.advance(1);
        Host.waitFor(() -> alert(imei, "1") != null);
    }

    private static Map<String, Object> alert(String imei, String isPanic) {
        for (Map<String, Object> a : ServerStandIn.alerts()) if (imei.equals(a.get("imei")) && isPanic.equals(a.get("isPanic"))) return a;
        return null;
    }
}

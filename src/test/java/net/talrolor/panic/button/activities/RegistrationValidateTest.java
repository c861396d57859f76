/*
 * Checks the order in which Registration.validate() reports problems. Each test fills the form
 * only as far as the rule it targets, taps Save and reads the first complaint, which may appear as
 * a field error, an alert dialog or a toast. Before each test the app is launched with a fixed
 * device id and a fresh Registration is built. fillPerson meets every personal rule and
 * fillCompanyAndContacts meets the company rule and the first contact, so each later test reaches
 * a deeper rule.
 */
package net.talrolor.panic.button.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import net.talrolor.panic.button.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.host.HostRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules of Registration.validate(), met in order as a user fills the form and taps Save. */
@RunWith(HostRunner.class)
public class RegistrationValidateTest {

    /**
     * Position in spinnerCountry used as the country, so the test depends on the adapter's order.
     */
    private static final int KENYA = 4;
    private Registration registration;

    @Before
    public void open() {
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("validate-device");
        // The device id is set before launch so that the screen built below can read it.
        Host.launch();  // the user grants what the app asks at its start, the device id among it
        registration = Robolectric.buildActivity(Registration.class).setup().get();
        Host.waitFor(() -> true);
    }

    private void fill(int id, String text) {
        ((TextView) registration.findViewById(id)).setText(text);
    }

    private void select(int spinnerId, int position) {
        ((Spinner) registration.findViewById(spinnerId)).setSelection(position);
        Host.waitFor(() -> true);
    }

    /**
     * Taps Save and returns the given field's error as a String, or null when that field has none;
     * a null is used at 309 to show the failure lies past the personal rules.
     */
    private String errorAfterSave(int id) {
        registration.findViewById(R.id.btn_save_details).performClick();
        Host.waitFor(() -> true);
        CharSequence error = ((TextView) registration.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private void fillPerson() {
        fill(R.id.firstName, "Ann");
        fill(R.id.lastName, "Lee");
        fill(R.id.email, "ann@example.com");
        fill(R.id.confirm_email, "ann@example.com");
        fill(R.id.mobile, "0821234567");
        // Meets the gender rule that namesThenGender shows as a dialog.
        registration.findViewById(R.id.rdbtn_male).performClick();
    }

    private void fillCompanyAndContacts() {
        select(R.id.spinnerCountry, KENYA);
        // Index 1 is the first entry after position 0 in the company list of the chosen country.
        select(R.id.spinner, 1);
        fill(R.id.contact1, "0831234567");
    }

    @Test
    public void deviceIdBeforeAll() {
        // The permission is denied before a new screen is built, so that screen has no device id;
        // the check fires on an empty form, before any field rule.
        shadowOf((Application) Host.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        registration = Robolectric.buildActivity(Registration.class).setup().get();
        registration.findViewById(R.id.btn_save_details).performClick();
        assertEquals("IMEI Not Found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void namesThenGender() {
        assertEquals("First name required!", errorAfterSave(R.id.firstName));
        fill(R.id.firstName, "Ann");
        assertEquals("Surname required!", errorAfterSave(R.id.lastName));
        fill(R.id.lastName, "Lee");
        // Both names are present and no gender is checked, so Save reports the gender rule in a
        // dialog and not as a field error.
        registration.findViewById(R.id.btn_save_details).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please Check Male or Female", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void emailAndConfirmation() {
        fillPerson();
        // Each row holds the email, the confirmation, the expected error and the field that shows
        // it; for example, "ann@" fails format on the email even when the confirmation is valid,
        // and a bad confirmation format is caught before the match check.
        String[][] cases = {
                {"", "ann@example.com", "Email required!", "email"},
                {"ann@", "ann@example.com", "Email not vaild!", "email"},
                {"ann@example.com", "", "Confirm email!", "confirm"},
                {"ann@example.com", "ann@", "Email not vaild!", "confirm"},
                {"ann@example.com", "bob@example.com", "Confirm email not matched!", "confirm"}};
        for (String[] c : cases) {
            fill(R.id.email, c[0]);
            fill(R.id.confirm_email, c[1]);
            // Errors from earlier rows are not cleared, but each row reads only the field whose
            // rule it expects to fail next.
            assertEquals(c[2], errorAfterSave(c[3].equals("email") ? R.id.email : R.id.confirm_email));
        }
    }

    @Test
    public void mobileRequiredAndNotAllZeros() {
        fillPerson();
        fill(R.id.mobile, "");
        assertEquals("Mobile number required!", errorAfterSave(R.id.mobile));
        fill(R.id.mobile, "000");
        // Non-empty but made only of zeros, so it passes the required check and fails the next
        // one.
        assertEquals("Please enter correct Mobile number required!", errorAfterSave(R.id.mobile));
    }

    @Test
    public void companyAndItsNumber() {
        fillPerson();
        assertNull(errorAfterSave(R.id.mobile));
        // With the personal rules met, the missing company is reported by a toast and not by a
        // field error.
        assertEquals("Please select a security company.", ShadowToast.getTextOfLatestToast());
        select(R.id.spinnerCountry, KENYA);
        select(R.id.spinner, 1);
        // Cleared after the company is chosen, so the rule is reached even if selecting the
        // company filled the field.
        fill(R.id.emergency_number, "");
        assertEquals("Emergency number required!", errorAfterSave(R.id.emergency_number));
    }

    @Test
    public void contacts() {
        fillPerson();
        fillCompanyAndContacts();
        fill(R.id.contact1, "");
        assertEquals("Required!", errorAfterSave(R.id.contact1));
        fill(R.id.contact1, "0831234567");
        // The third contact may be left empty here, but once filled, "00" is rejected.
        fill(R.id.contact3, "00");
        assertEquals("Please enter correct contact number!", errorAfterSave(R.id.contact3));
    }

    @Test
    public void distanceThenLocation() {
        fillPerson();
        fillCompanyAndContacts();
        // The return value is not needed; the tap reaches the distance rule, which reports by
        // toast.
        errorAfterSave(R.id.contact1);
        assertEquals("Please Select Distance.", ShadowToast.getTextOfLatestToast());
        select(R.id.spinnerRange, 2);
        // The last rule: with a distance chosen, a missing location shows on the location text.
        assertEquals("Please Select Location", errorAfterSave(R.id.tv_current_location));
    }
}

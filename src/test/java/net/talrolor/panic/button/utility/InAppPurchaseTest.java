package net.talrolor.panic.button.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import net.talrolor.panic.button.R;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.button.image.MultipartUtility;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import standin.billing.Billing;
import standin.host.Host;
import standin.host.HostRunner;
import standin.server.ServerStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class InAppPurchaseTest {

    /**
     * These are the default preferences, where Registration writes isPurchased and IAP_ORDER_ID.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        Host.launch();
        preferences = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    @After
    public void unpaid() {
        // The Billing paid flag is static, so without this reset a paid test would leave later
        // tests paid.
        Billing.setPaidForTest(false);
    }

    /** Ticks the Aura terms box on Registration and accepts the terms shown. */
    private Registration acceptAuraTerms() {
        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        registration.auraTermsCondition.performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.aura_accept_cv).performClick();
        // This waits on the key being present rather than on its value, because the unpaid case
        // also writes it.
        Host.waitFor(() -> preferences.contains("isPurchased"));
        return registration;
    }

    @Test
    public void unpaidLeavesAuraTermsUnchecked() {
        Registration registration = acceptAuraTerms();
        assertFalse(registration.auraTermsCondition.isChecked());
        // The default of true means this passes only if false was actually written.
        assertFalse(preferences.getBoolean("isPurchased", true));
    }

    @Test
    public void paidSetsPurchasedAndSendsPaymentDetails() throws Exception {
        // A fresh IMEI on each run makes the payment found below belong to this run.
        String imei = "net-iap-" + System.nanoTime();
        // Registers a user with this IMEI at the registration URL. The JSON is encrypted and
        // Base64-encoded into the token field, and finish() sends it.
        MultipartUtility register = new MultipartUtility(Constants.REGISTRATION_URL, "UTF-8");
        register.addFormField("token", new AESBase64Wrapper().encryptAndEncode(
                new JSONObject().put("imei", imei).put("user_fname", "Ann").put("user_mobile_no", "0821234567").toString()));
        register.finish();
        // The shadowed TelephonyManager reports the same IMEI as its device id.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        Billing.setPaidForTest(true);

        Registration registration = acceptAuraTerms();

        assertTrue(registration.auraTermsCondition.isChecked());
        assertTrue(preferences.getBoolean("isPurchased", false));
        Host.waitFor(() -> {
            for (Map<String, Object> p : ServerStandIn.payments())
                if (imei.equals(p.get("imei")) && String.valueOf(p.get("order_id")).equals(preferences.getString("IAP_ORDER_ID", "")))
                    return true;
            return false;
        });
    }
}

package net.talrolor.panic.button.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import net.talrolor.panic.button.activities.PressButtonResponder;
import net.talrolor.panic.button.activities.Registration;
import net.talrolor.panic.button.async.SendPaymentDetails;

import standin.billing.Billing;

/**
 * Purchase of the Aura service through the store's billing. Paid: pref "isPurchased" is set and
 * the payment details are sent to the server. Unpaid: "isPurchased" is cleared and the Aura
 * terms are unchecked.
 */
public class InAppPurchase {

    private static final String TAG = InAppPurchase.class.getSimpleName();
    private static final String PRODUCT_ID = "aura_service";

    private Context context;
    private SharedPreferences preferences;

    public InAppPurchase(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void processInAppPurchase() {
        Billing.Purchase purchase = Billing.purchase(PRODUCT_ID);
        if (purchase != null) {
            Log.d(TAG, "processInAppPurchase: paid " + purchase.orderId);
            preferences.edit().putBoolean("isPurchased", true).apply();
            // the id the user is registered under: Registration's, or the panic screen's (BuyActivity)
            String imei = context instanceof Registration ? ((Registration) context).getIMEI()
                    : PressButtonResponder.imei;
            new SendPaymentDetails(context).execute(imei, purchase.orderId, String.valueOf(purchase.purchaseTime),
                    purchase.purchaseToken, preferences.getString("company_name", ""));
        } else {
            Log.d(TAG, "processInAppPurchase: not paid");
            preferences.edit().putBoolean("isPurchased", false).apply();
            if (context instanceof Registration)
                ((Registration) context).uncheckAuraTerms();
        }
    }
}

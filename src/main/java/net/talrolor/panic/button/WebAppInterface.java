package net.talrolor.panic.button;

import android.content.Context;
import android.webkit.JavascriptInterface;

import net.talrolor.panic.button.activities.Registration;

/**
 * JavaScript bridge "Android" of the Aura terms page (assets/AuraTermsOfUse.html).
 */
public class WebAppInterface {

    private Context mContext;

    public WebAppInterface(Context context) {
        mContext = context;
    }

    /**
     * Called by the page when the user declines the Aura terms.
     */
    @JavascriptInterface
    public void declineTerms() {
        final Registration registration = (Registration) mContext;
        registration.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                registration.uncheckAuraTerms();
            }
        });
    }
}

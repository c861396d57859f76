package net.talrolor.panic.button;

import android.content.Context;

/**
 * Tells whether the device is connected to the internet (the same check as Connectivity).
 */
public class ConnectionDetector extends Connectivity {

    public ConnectionDetector(Context context) {
        super(context);
    }

    public boolean isConnectingToInternet() {
        return isAvailable();
    }
}

/*
 * Reports whether the device has a connected network right now. The system connectivity service is
 * asked on each call, and no result is kept between calls.
 */
package net.talrolor.panic.button;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected.
 */
public class Connectivity {

    private Context context;

    public Connectivity(Context context) {
        this.context = context;
    }

    public boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no network, so the check returns false instead of
        // throwing.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}

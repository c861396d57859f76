// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): the only served
// version holding this API (8.4.0) fails at run time beside Play services 17. This plain stand-in sends
// nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** configResId is the tracker's xml configuration (R.xml.global_tracker); it is not read here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

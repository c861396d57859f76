// Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics): the only served
// version holding this API (8.4.0) fails at run time beside Play services 17. This plain stand-in sends
// nothing anywhere; it keeps the hits its trackers are given so a run can read them back.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context appContext;
    final List<Map<String, String>> sentHits = new ArrayList<>();

    private GoogleAnalytics(Context appContext) {
        this.appContext = appContext;
    }

    /** One instance per application (a new application, as in each test, starts with no hits). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /** configResId is the tracker's xml configuration (R.xml.global_tracker); it is not read here. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    /** For the host/tests only (not in the real API): every hit sent by this instance's trackers, in order. */
    public synchronized List<Map<String, String>> getSentHits() {
        return Collections.unmodifiableList(new ArrayList<>(sentHits));
    }
}

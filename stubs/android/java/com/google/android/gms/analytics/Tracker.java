// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker): the only served version
// holding this API (8.4.0) fails at run time beside Play services 17. This plain stand-in sends nothing
// anywhere; it hands each hit to its GoogleAnalytics, which keeps it for a run to read back.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> params) {
        synchronized (analytics) {
            analytics.sentHits.add(new HashMap<>(params));
        }
    }
}

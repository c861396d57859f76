// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker): the only served version
// holding this API (8.4.0) fails at run time beside Play services 17. This plain stand-in sends nothing
// anywhere: the hits the app builds are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}

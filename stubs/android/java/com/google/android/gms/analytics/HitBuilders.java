// Stand-in for Google Analytics (com.google.android.gms.analytics.HitBuilders): the only served version
// holding this API (8.4.0) fails at run time beside Play services 17. Builds the hit as a map with the
// Measurement Protocol keys the real builders use ("&t", "&ec", "&ea", "&el").
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}

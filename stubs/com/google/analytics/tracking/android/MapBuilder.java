// Stand-in for Google Analytics v3's MapBuilder: builds the hit map from the values given.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> mMap = new HashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.put("&t", "event");
        builder.put("&ec", category);
        builder.put("&ea", action);
        builder.put("&el", label);
        builder.put("&ev", value != null ? value.toString() : null);
        return builder;
    }

    public static MapBuilder createAppView() {
        MapBuilder builder = new MapBuilder();
        builder.put("&t", "appview");
        return builder;
    }

    private void put(String key, String value) {
        // A null value is left out of the hit.
        if (value != null) {
            mMap.put(key, value);
        }
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mMap);
    }
}

// Stand-in for Google Analytics v3's Tracker: keeps the fields set on it and sends no hits.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<String, String>();

    public void set(String key, String value) {
        // A null value clears the field.
        if (value == null) {
            mFields.remove(key);
        } else {
            mFields.put(key, value);
        }
    }

    public void send(Map<String, String> params) {
        // Nothing is sent.
    }
}

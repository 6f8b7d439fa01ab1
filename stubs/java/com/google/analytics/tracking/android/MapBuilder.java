/*
 * Stand-in for the Google Analytics v3 hit builder, which no registry serves: it collects an
 * event's fields into a map.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> mHit = new LinkedHashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.mHit.put("category", category);
        builder.mHit.put("action", action);
        builder.mHit.put("label", label);
        if (value != null) {
            builder.mHit.put("value", value.toString());
        }
        return builder;
    }

    public Map<String, String> build() {
        return mHit;
    }
}

/*
 * Stand-in for the Google Analytics v3 tracker, which no registry serves: it logs each hit.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return sInstance;
    }

    public void send(Map<String, String> hit) {
        Log.d("EasyTracker", "send " + hit);
    }
}

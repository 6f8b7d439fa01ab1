/*
 * Stand-in for the Flurry analytics agent, whose served builds lack these calls: it logs what it
 * is given.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.d(TAG, event + " " + params);
    }
}

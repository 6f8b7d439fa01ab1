/*
 * Stand-in for the Umeng analytics settings, whose served builds lack this call: it logs the
 * channel it is given.
 */
package com.umeng.analytics;

import android.util.Log;

public class AnalyticsConfig {
    public static void setChannel(String channel) {
        Log.d("AnalyticsConfig", "channel " + channel);
    }
}

/*
 * Stand-in for Google Analytics' Tracker, which no registry here serves (analytics is an outside service).
 * Only the members the app calls: it keeps the screen name set and logs each hit with android.util.Log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * This stub only logs the hit, unlike the real Tracker, which sends it to Google Analytics.
     */
    public void send(Map<String, String> params) {
        Log.i("Tracker", "hit " + params + " screen: " + screenName);
    }
}

/*
 * Creates one analytics Tracker per TrackerName on first request and keeps it in a map, so every
 * later call gets the same instance.
 */
package com.brirotec.supertalkmississippilive;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/** The application: keeps one analytics Tracker for each name. */
public class SuperTalkMSLive extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized, so two threads asking at once cannot both create a Tracker for the same name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, new Tracker());
        }
        return mTrackers.get(trackerId);
    }
}

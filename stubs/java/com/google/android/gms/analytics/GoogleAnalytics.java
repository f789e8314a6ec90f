/*
 * Stand-in for Google Analytics' GoogleAnalytics (analytics service, not served): one instance
 * per process that hands out a Logger and Trackers. Nothing is dispatched anywhere; each
 * Tracker keeps the hits it is sent (see Tracker).
 */
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Accepted and ignored: screens are reported only through Tracker.send. */
    public void enableAutoActivityReports(Application application) {
    }

    /** Accepted and ignored: there is no dispatching. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}

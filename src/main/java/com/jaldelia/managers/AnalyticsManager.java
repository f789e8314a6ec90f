/*
 * Wraps one Google Analytics tracker behind a lazily created singleton. The app gets the shared
 * instance through getInstance, calls initialize once with the Application, and then reports
 * screen views and events through it. Every reporting method first checks that initialize has run
 * and throws NullPointerException otherwise, so the call order matters.
 */
package com.jaldelia.managers;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsManager {
    private static AnalyticsManager instance = null;
    private Tracker mTracker;

    private AnalyticsManager() {
    }

    /**
     * Builds the tracker. Until this runs, mTracker stays null and every reporting method throws.
     * Calling it again replaces the tracker with a new one.
     */
    public void initialize(Application application) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(application.getApplicationContext());
        analytics.getLogger().setLogLevel(Logger.LogLevel.WARNING);
        analytics.enableAutoActivityReports(application);

        // Queued hits are dispatched every 20 seconds rather than one by one.
        analytics.setLocalDispatchPeriod(20);
        mTracker = analytics.newTracker("UA-XXXXXXXX-X");
        mTracker.setAppName("com.social.masq");
        mTracker.enableAutoActivityTracking(true);
        mTracker.setAnonymizeIp(false);
        // A sample rate of 100 means every hit is kept, none sampled out.
        mTracker.setSampleRate(100);
    }

    /**
     * Creates the instance on first call; later calls return that same object, so the tracker set
     * by initialize is shared app-wide.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    private void checkIfInitialized() {
        if (mTracker == null) {
            throw new NullPointerException("SharedPrefManager is not initialized. Call initialize(Context context before usage");
        }
    }

    synchronized private Tracker getTracker() {
        checkIfInitialized();
        return mTracker;
    }

    /**
     * The screen name stays set on the tracker, so events sent afterwards carry it until
     * onStopActivity clears it.
     */
    public void onStartActivity(String ScreenName) {
        checkIfInitialized();
        mTracker.setScreenName(ScreenName);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Clearing the name keeps later hits from being attributed to the screen that just stopped.
     */
    public void onStopActivity() {
        checkIfInitialized();
        mTracker.setScreenName(null);
    }

    public void sendEvent(String category, String action, String label) {
        checkIfInitialized();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}

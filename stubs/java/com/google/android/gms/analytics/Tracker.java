/*
 * Stand-in for Google Analytics' Tracker (analytics service, not served): keeps every hit it is
 * sent in `sent`, a copy of the hit map (keys as in HitBuilders) with the current screen name
 * added under "&cd" when one is set. Other settings are accepted and ignored.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sent =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private volatile String screenName;

    Tracker() {
    }

    public void setAppName(String appName) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setAnonymizeIp(boolean anonymize) {
    }

    public void setSampleRate(double percent) {
    }

    /** null clears the screen name. */
    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        String name = screenName;
        if (name != null) {
            copy.put("&cd", name);
        }
        sent.add(copy);
    }
}

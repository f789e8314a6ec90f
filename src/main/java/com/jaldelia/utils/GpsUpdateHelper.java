package com.jaldelia.utils;

import com.jaldelia.managers.SharedPrefManager;

/**
 * This class is to determine the time for gps update
 * Applied logic: 2 days of interval since the last update.
 */
public class GpsUpdateHelper {

    private static final String GPS_UPDATE_SHARED_PREF_KEY = "last_gps_update";
    /**
     * 48 h × 3,600,000 ms = 172,800,000 ms.
     */
    private static final long GPS_UPDATE_INTERVAL_MS = 172800000L;

    public static void markUpdated() {
        SharedPrefManager.getInstance().set(GPS_UPDATE_SHARED_PREF_KEY,
                System.currentTimeMillis());
    }

    public static boolean doesNeedUpdate() {
        // With no stored timestamp the default 0 makes the difference huge, so the first check
        // always reports an update.
        long last_update = SharedPrefManager.getInstance().get(
                GPS_UPDATE_SHARED_PREF_KEY, 0L);
        long current_time = System.currentTimeMillis();

        return current_time - last_update > GPS_UPDATE_INTERVAL_MS;
    }

}

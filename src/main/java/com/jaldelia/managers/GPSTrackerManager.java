package com.jaldelia.managers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Process-wide holder of the device's last known location. Call initialize before getInstance.
 */
public class GPSTrackerManager {
    private static GPSTrackerManager instance = null;
    private Context context;
    private double latitude;
    private double longitude;

    private GPSTrackerManager(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new GPSTrackerManager(context.getApplicationContext());
    }

    public static GPSTrackerManager getInstance() {
        return instance;
    }

    /**
     * Reads the last known location, GPS first and then the network. With neither, or without
     * the location permission, latitude and longitude are 0.
     */
    public Location getLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        latitude = location != null ? location.getLatitude() : 0;
        longitude = location != null ? location.getLongitude() : 0;
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

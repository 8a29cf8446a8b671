/*
 * Reads the device position from GPS, or from the network provider when GPS is off or has no
 * cached fix. getLocation must be called first. It registers this object for ongoing updates on
 * each enabled provider it tries, returns the first cached fix and sets canGetLocation. The update
 * callback then keeps latitude and longitude current for the getters.
 */
package com.allevia.quran.prayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.allevia.sudais.R;

import timber.log.Timber;

/**
 * The device's location from the first enabled provider: its last known fix, kept current by
 * updates.
 */
public class GPSTracker implements LocationListener {
    private final LocationManager locationManager;
    private boolean canGetLocation;
    /**
     * Both stay 0.0 until a fix arrives, so (0,0) from the getters cannot be told apart from no
     * fix without checking getLocation's result.
     */
    private double latitude, longitude;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        // Reset on each call, so the flag describes only the latest attempt.
        canGetLocation = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.isProviderEnabled(provider)) {
                continue;
            }
            // Set before any fix is read: true means some provider is on, not that a location was
            // found.
            canGetLocation = true;
            try {
                // Registered before the cached fix is read, so later fixes (no closer than 60 s
                // and 10 m apart) fill the fields even when nothing is cached yet.
                locationManager.requestLocationUpdates(provider, 60000, 10, this);
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // Copies the coordinates into the fields, so the getters agree with the
                    // returned fix.
                    onLocationChanged(location);
                    return location;
                }
            } catch (SecurityException e) {
                // Not yet permitted: PrayerActivity asks for the permission.
                Timber.e(e);
            }
        }
        // Null both when no provider is enabled and when the enabled ones have no cached fix;
        // canGetLocation tells these two cases apart.
        return null;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Offers to open the system location settings.
     */
    public void showSettingsAlert(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.gps_settings_title)
                .setMessage(R.string.gps_settings_message)
                .setPositiveButton(R.string.settings, (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    // Abstract before API 30
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

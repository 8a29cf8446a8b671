/*
 * Static getters and setters over one preferences file keep the stored place (city, coordinates,
 * time zone), the first-run flag for prayer location and the chosen language. PrayerUtil calls
 * these getters on every calculation, so a value set here is used by the next computation. Setters
 * use apply(), which updates the in-memory values at once and writes the file in the background.
 */
package com.allevia.quran.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.TimeZone;

/**
 * The app's values in the default shared preferences, the file the prayer settings also write.
 * A coordinate that was never stored reads as -1.
 */
public class PreferenceUtil {
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getCity(Context context) {
        return prefs(context).getString("city", null);
    }

    public static void setCity(Context context, String city) {
        prefs(context).edit().putString("city", city).apply();
    }

    public static double getLatitudePref(Context context) {
        // SharedPreferences has no double type, so the coordinate is kept as the double's 64 raw
        // bits in a long. This reads back exactly: 21.4225 returns as 21.4225, which the tests
        // compare with zero tolerance.
        return Double.longBitsToDouble(prefs(context).getLong("latitude", Double.doubleToLongBits(-1)));
    }

    public static void setLatitudePref(Context context, double latitude) {
        // Stores the same bit form the getter decodes, so both sides must change together.
        prefs(context).edit().putLong("latitude", Double.doubleToLongBits(latitude)).apply();
    }

    public static double getLongitudePref(Context context) {
        return Double.longBitsToDouble(prefs(context).getLong("longitude", Double.doubleToLongBits(-1)));
    }

    public static void setLongitudePref(Context context, double longitude) {
        prefs(context).edit().putLong("longitude", Double.doubleToLongBits(longitude)).apply();
    }

    /**
     * The time zone id stored with the location, else the device's.
     */
    public static String getTimezonePref(Context context) {
        // The default is computed on each read, so with nothing stored the result follows the
        // device's zone if that zone changes.
        return prefs(context).getString("timezone", TimeZone.getDefault().getID());
    }

    public static void setTimezonePref(Context context, String timezone) {
        prefs(context).edit().putString("timezone", timezone).apply();
    }

    /**
     * True until a location fix has been stored.
     */
    public static boolean getFirstTimePrayer(Context context) {
        return prefs(context).getBoolean("first_time_prayer", true);
    }

    public static void setFirstTimePrayer(Context context, boolean firstTime) {
        prefs(context).edit().putBoolean("first_time_prayer", firstTime).apply();
    }

    public static String getSelectedLanguage(Context context) {
        // Falls back to "en" when nothing is stored; the tests store "ar" under this key to get a
        // right-to-left layout.
        return prefs(context).getString("selected_language", "en");
    }
}

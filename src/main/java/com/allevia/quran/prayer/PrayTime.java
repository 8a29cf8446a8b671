package com.allevia.quran.prayer;

import android.content.Context;

import com.allevia.quran.common.PreferenceUtil;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A day's prayer times, computed by the adhan library with the given parameters.
 */
public class PrayTime {
    private final CalculationParameters parameters;

    public PrayTime(CalculationParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Seven "HH:mm" times for the calendar's date at that place, tZone hours from UTC, in the order
     * fajr, sunrise, dhuhr, asr, sunset, maghrib, isha.
     */
    public ArrayList<String> getPrayerTimes(Calendar date, double latitude, double longitude, double tZone) {
        PrayerTimes times = new PrayerTimes(new Coordinates(latitude, longitude), new DateComponents(
                date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)), parameters);
        // adhan gives maghrib as sunset plus the adjustments
        int maghribMinutes = parameters.adjustments.maghrib + parameters.methodAdjustments.maghrib;
        Date sunset = new Date(times.maghrib.getTime() - maghribMinutes * 60000L);
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        format.setTimeZone(new SimpleTimeZone((int) Math.round(tZone * 3600000), "place"));
        ArrayList<String> result = new ArrayList<>();
        for (Date time : new Date[]{times.fajr, times.sunrise, times.dhuhr, times.asr, sunset, times.maghrib, times.isha}) {
            result.add(format.format(time));
        }
        return result;
    }

    /**
     * The device's offset from UTC now, in hours.
     */
    public static double getDefaultTimeZoneDouble() {
        return offsetHours(TimeZone.getDefault());
    }

    /**
     * The stored time zone's offset from UTC now, in hours.
     */
    public static double getTimeZoneDouble(Context context) {
        return offsetHours(TimeZone.getTimeZone(PreferenceUtil.getTimezonePref(context)));
    }

    private static double offsetHours(TimeZone zone) {
        return zone.getOffset(System.currentTimeMillis()) / 3600000.0;
    }
}

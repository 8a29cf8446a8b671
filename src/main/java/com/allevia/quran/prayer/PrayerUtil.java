package com.allevia.quran.prayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import androidx.preference.PreferenceManager;

import com.allevia.quran.common.PreferenceUtil;
import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerAdjustments;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Prayer times as the settings ask for them, and the next prayer at the stored place.
 */
public class PrayerUtil {
    private static Context context;

    /**
     * A PrayTime with the settings' calculation method, Asr method and minute adjustments.
     */
    public static PrayTime getInstance(Context ctx) {
        context = ctx.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        CalculationParameters parameters = CalculationMethod.valueOf(
                prefs.getString("prayer_method", "MUSLIM_WORLD_LEAGUE")).getParameters();
        parameters.madhab = Madhab.valueOf(prefs.getString("prayer_asr", "SHAFI"));
        PrayerAdjustments adjustments = parameters.adjustments;
        adjustments.fajr = minutes(prefs, "adjust_fajr");
        adjustments.dhuhr = minutes(prefs, "adjust_dhuhr");
        adjustments.asr = minutes(prefs, "adjust_asr");
        adjustments.maghrib = minutes(prefs, "adjust_maghrib");
        adjustments.isha = minutes(prefs, "adjust_isha");
        return new PrayTime(parameters);
    }

    private static int minutes(SharedPreferences prefs, String key) {
        try {
            return Integer.parseInt(prefs.getString(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The index, in getPrayerTimes order, of the next time after now, and the time left as
     * "HH:mm:ss".
     */
    public static Pair<Integer, String> getRemainingPrayerTime(Context ctx) {
        Next next = next(ctx, System.currentTimeMillis());
        int left = next.secondsLeft;
        return new Pair<>(next.index, String.format(Locale.ENGLISH, "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
    }

    /**
     * The "HH:mm" time of the first prayer after that moment.
     */
    public static String getNearPrayerTime(Calendar calendar) {
        return next(context, calendar.getTimeInMillis()).time;
    }

    private static class Next {
        int index, secondsLeft;
        String time;
    }

    /**
     * Finds the first time after the moment on the stored place's clock; after isha it is the next
     * day's fajr.
     */
    private static Next next(Context ctx, long moment) {
        double zone = PrayTime.getTimeZoneDouble(ctx);
        double latitude = PreferenceUtil.getLatitudePref(ctx), longitude = PreferenceUtil.getLongitudePref(ctx);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(moment + Math.round(zone * 3600000));
        int now = day.get(Calendar.HOUR_OF_DAY) * 3600 + day.get(Calendar.MINUTE) * 60 + day.get(Calendar.SECOND);
        PrayTime prayTime = getInstance(ctx);
        Next next = new Next();
        List<String> times = prayTime.getPrayerTimes(day, latitude, longitude, zone);
        for (next.index = 0; next.index < times.size(); next.index++) {
            next.time = times.get(next.index);
            if (seconds(next.time) > now) {
                next.secondsLeft = seconds(next.time) - now;
                return next;
            }
        }
        day.add(Calendar.DAY_OF_MONTH, 1);
        next.index = 0;
        next.time = prayTime.getPrayerTimes(day, latitude, longitude, zone).get(0);
        next.secondsLeft = 24 * 3600 - now + seconds(next.time);
        return next;
    }

    private static int seconds(String time) {
        return Integer.parseInt(time.substring(0, 2)) * 3600 + Integer.parseInt(time.substring(3, 5)) * 60;
    }
}

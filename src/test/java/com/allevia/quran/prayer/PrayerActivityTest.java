/*
 * Robolectric tests drive PrayerActivity and PrayerSettingsActivity through preferences,
 * permissions, location providers, network state and dialogs, then read the shown text back.
 * Screen tests launch with start(), usually after storeMakkah, and compare views against times
 * recomputed by PrayerUtil and PrayTime from the same inputs. Two calculation tests instead pin
 * exact minutes for fixed dates. Reverse geocoding goes through TestGeocoder's static list, which
 * the city test fills and clears again.
 */
package com.allevia.quran.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import com.allevia.quran.common.PreferenceUtil;
import com.allevia.sudais.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The shadow config swaps the framework Geocoder for TestGeocoder in every test here, so address
 * lookups never leave the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrayerActivityTest.TestGeocoder.class)
public class PrayerActivityTest {
    /**
     * Robolectric gives each test a fresh application, so preferences written through it start
     * empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow supplies the fixes and provider states the tests set up before the activity asks
     * for a location.
     */
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** Answers every reverse lookup with the addresses a test puts here. */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        /**
         * Static, so it outlives a single test; the city test clears it again, and other tests see
         * it empty.
         */
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Returns the same list object each time, so a test can change an Address in place and
            // the next lookup sees the change.
            return addresses;
        }
    }

    private static Calendar riyadh(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Riyadh"));
        // Month is 1-based here and converted to Calendar's 0-based value: riyadh(2024, 1, 1, 12,
        // 0) is noon on 1 January 2024 at UTC+3.
        calendar.set(year, month - 1, day, hour, minute, 0);
        return calendar;
    }

    private static PrayerActivity start() {
        PrayerActivity activity = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Stores Makkah with zone Asia/Riyadh (UTC+3, no daylight saving) and clears the first-time
     * flag, so the activity starts from the stored place instead of asking for a location.
     */
    private void storeMakkah() {
        PreferenceUtil.setLatitudePref(app, 21.4225);
        PreferenceUtil.setLongitudePref(app, 39.8262);
        PreferenceUtil.setTimezonePref(app, "Asia/Riyadh");
        PreferenceUtil.setFirstTimePrayer(app, false);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the button's listener and anything it posts, such as starting another activity,
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(PrayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTodaysTimesAndTheNextPrayerAndRedrawsThemEvery30Seconds() {
        storeMakkah();
        PrayerActivity activity = start();
        Calendar today = Calendar.getInstance();
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG,
                Locale.ENGLISH) + " " + today.get(Calendar.YEAR), text(activity, R.id.tv_date));
        // A fixed offset of 3 hours matches the Asia/Riyadh zone that storeMakkah stored.
        List<String> times = PrayerUtil.getInstance(app).getPrayerTimes(today, 21.4225, 39.8262, 3);
        // Index 4, sunset, has no view of its own, so 0 skips it; the other ids follow the
        // getPrayerTimes order.
        int[] views = {R.id.tv_prayer_fajr, R.id.tv_prayer_sunrise, R.id.tv_prayer_dhuhr, R.id.tv_prayer_asr, 0,
                R.id.tv_prayer_maghribt, R.id.tv_prayer_isha};
        for (int i = 0; i < views.length; i++) {
            if (views[i] != 0) assertEquals(times.get(i), text(activity, views[i]));
        }
        Pair<Integer, String> next = PrayerUtil.getRemainingPrayerTime(app);
        // next.first indexes the activity's label list, which must follow the same order as the
        // times.
        assertEquals(activity.getString(activity.getPrayerLabels().get(next.first)), text(activity, R.id.textNextPrayer));
        // The screen shows only hours and minutes of the remaining time: "01:23:45" is shown as
        // "01:23".
        assertEquals(next.second.substring(0, 5), text(activity, R.id.textPraytime));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adjust_fajr", "10").apply();
        // The setting changes with no event to signal it, so a fajr that changes after 30
        // simulated seconds shows the screen recomputes on a timer, not only at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        String fajr = PrayerUtil.getInstance(app).getPrayerTimes(today, 21.4225, 39.8262, 3).get(0);
        // Makes sure the adjustment actually moved fajr, so the next check cannot pass on
        // unchanged text.
        assertFalse(fajr.equals(times.get(0)));
        assertEquals(fajr, text(activity, R.id.tv_prayer_fajr));
    }

    @Test
    public void firstStartAsksForLocationAndStoresTheFixWithItsZone() {
        PrayerActivity activity = start();
        // With nothing stored, the activity asks for a location at start, and coarse location is
        // the first permission requested.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The result arrays are empty here and in the denial test, yet the outcomes differ, so the
        // result follows the grant set on the application, not the arrays.
        activity.onRequestPermissionsResult(105, new String[0], new int[0]);
        assertEquals(51.5074, PreferenceUtil.getLatitudePref(app), 0);
        assertEquals(-0.1278, PreferenceUtil.getLongitudePref(app), 0);
        // The stored zone is the device's at the time of the fix, not one derived from the
        // coordinates, so London is stored with the test JVM's zone.
        assertEquals(TimeZone.getDefault().getID(), PreferenceUtil.getTimezonePref(app));
        assertFalse(PreferenceUtil.getFirstTimePrayer(app));
        // Dhuhr is recomputed with the device's offset, the same zone that was just stored.
        assertEquals(PrayerUtil.getInstance(app).getPrayerTimes(Calendar.getInstance(), 51.5074, -0.1278,
                PrayTime.getDefaultTimeZoneDouble()).get(2), text(activity, R.id.tv_prayer_dhuhr));
    }

    @Test
    public void deniedPermissionToastsAndLocationOffOffersTheSettings() {
        PrayerActivity activity = start();
        // No permission is granted yet, so the same callback shows the caution toast instead of
        // reading a fix.
        activity.onRequestPermissionsResult(105, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.location_caution), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Drops activities started earlier, so the next started one is the settings intent.
        shadowOf(activity).clearNextStartedActivities();
        // Both providers are off, so GPSTracker finds nothing enabled and the settings dialog is
        // offered.
        activity.getLocation(true);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void showsTheStoredCityThenTheLookedUpOneFallingBackToBroaderAreas() {
        PreferenceUtil.setCity(app, "Makkah");
        storeMakkah();
        PrayerActivity activity = start();
        assertEquals("Makkah", text(activity, R.id.address));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(Locale.ENGLISH);
        // The literal text "null" counts as no sub-admin area, so the display falls back to the
        // admin area.
        address.setSubAdminArea("null");
        address.setAdminArea("Makkah Province");
        TestGeocoder.addresses.add(address);
        activity.getLocation(false, true);
        // The admin-area fallback is shown with a trailing space, which this assertion matches
        // exactly.
        assertEquals("Makkah Province ", text(activity, R.id.address));
        address.setSubAdminArea("Jeddah");
        activity.getLocation(false, true);
        // Once it is set, the sub-admin area becomes the stored city.
        assertEquals("Jeddah", PreferenceUtil.getCity(app));
        address.setLocality("Makkah");
        activity.getLocation(false, true);
        // A locality wins over the sub-admin area: Makkah replaces Jeddah.
        assertEquals("Makkah", PreferenceUtil.getCity(app));

        TestGeocoder.addresses.clear();
        activity.getLocation(false, true);
        // An empty lookup result leaves the stored city unchanged.
        assertEquals("Makkah", PreferenceUtil.getCity(app));
        // With no active network, App.isConnected returns false and the lookup gives way to a
        // toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.getLocation(false, true);
        assertEquals(activity.getString(R.string.location_internet_not_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuUpdatesTheLocationOrOpensTheSettings() {
        storeMakkah();
        PrayerActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.gps);
        assertEquals(activity.getString(R.string.trying_update_location), ShadowToast.getTextOfLatestToast());
        // Without a location permission, the address view shows the not-ready text in place of the
        // city.
        assertEquals(activity.getString(R.string.location_internet_not_ready), text(activity, R.id.address));
        // Allowed but with no fix yet, the tracker reports (0,0): Makkah stays.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String dhuhr = text(activity, R.id.tv_prayer_dhuhr);
        shadowOf(activity).clickMenuItem(R.id.gps);
        assertEquals(21.4225, PreferenceUtil.getLatitudePref(app), 0);
        // Dhuhr is unchanged, so the times were not recomputed for (0,0).
        assertEquals(dhuhr, text(activity, R.id.tv_prayer_dhuhr));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PrayerSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batteryDialogCancelClosesTheScreenAndOkAsksForTheExemption() {
        storeMakkah();
        PrayerActivity activity = start();
        // Battery optimisation is not ignored by default, so a dialog appears at start; OK
        // requests the exemption.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The request names the app by a package: URI.
        assertEquals("package:com.allevia.sudais", activity.intent.getDataString());
        activity = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel closes the screen.
        assertTrue(activity.isFinishing());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Without this reset, getLatestAlertDialog would still return the dialog from an earlier
        // start.
        ShadowAlertDialog.reset();
        start();
        // With the exemption in place, a new start shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedLanguageSetsLocaleAndDirection() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_language", "ar").apply();
        PrayerActivity activity = start();
        assertEquals("ar", activity.getResources().getConfiguration().locale.getLanguage());
        // Arabic is a right-to-left language, so the decor view lays out RTL.
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void settingsShowTheCautionThenTheSettings() {
        PrayerSettingsActivity activity = Robolectric.buildActivity(PrayerSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen opens with the manual-adjustment caution as a dialog.
        assertEquals(activity.getString(R.string.prayer_manual_adjust),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The fragment sits in android.R.id.content, the activity's root content view.
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Muslim World League", ((ListPreference) settings.findPreference("prayer_method")).getEntry());
        // SHAFI matches the value PrayerUtil falls back to when nothing is stored.
        assertEquals("SHAFI", ((ListPreference) settings.findPreference("prayer_asr")).getValue());
        for (String prayer : new String[]{"fajr", "dhuhr", "asr", "maghrib", "isha"}) {
            // These five keys are the ones PrayerUtil.getInstance parses as minute adjustments.
            assertNotNull(settings.findPreference("adjust_" + prayer));
        }
    }

    @Test
    public void timesFollowTheSunAndTheSettings() {
        Calendar day = riyadh(2024, 1, 1, 12, 0);
        // Sunset and maghrib are equal (17:50) because the maghrib adjustments add up to zero
        // here.
        assertEquals(Arrays.asList("05:39", "06:58", "12:25", "15:29", "17:50", "17:50", "19:04"),
                PrayerUtil.getInstance(app).getPrayerTimes(day, 21.4225, 39.8262, 3));
        List<String> london = PrayerUtil.getInstance(app).getPrayerTimes(day, 51.5074, -0.1278, 0);
        // Indices 1, 2 and 4 are sunrise, dhuhr and sunset, which depend on the sun's position,
        // not the method's twilight angles.
        assertEquals(Arrays.asList("08:06", "12:05", "16:02"), Arrays.asList(london.get(1), london.get(2), london.get(4)));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prayer_asr", "HANAFI")
                .putString("adjust_maghrib", "3").putString("adjust_isha", "x").apply();
        List<String> times = PrayerUtil.getInstance(app).getPrayerTimes(day, 21.4225, 39.8262, 3);
        assertTrue(times.get(3).compareTo("16:00") > 0);
        // HANAFI uses twice the shadow length, moving Asr past 16:00 from 15:29. "3" shifts
        // maghrib from sunset 17:50 to 17:53, and "x" fails to parse and counts as 0, so isha
        // stays 19:04.
        assertEquals(Arrays.asList("17:50", "17:53", "19:04"), times.subList(4, 7));
    }

    @Test
    public void nextPrayerIsTheFirstAfterTheMomentAndAfterIshaTomorrowsFajr() {
        storeMakkah();
        // getInstance must run first because getNearPrayerTime reads the static context it stores.
        PrayerUtil.getInstance(app);
        // At noon the first later time is dhuhr, 12:25; at midnight it is fajr.
        assertEquals("12:25", PrayerUtil.getNearPrayerTime(riyadh(2024, 1, 1, 12, 0)));
        assertEquals("05:39", PrayerUtil.getNearPrayerTime(riyadh(2024, 1, 1, 0, 0)));
        // At 23:30, after isha at 19:04, the answer is the next day's fajr, a minute later than on
        // 1 January.
        assertEquals("05:40", PrayerUtil.getNearPrayerTime(riyadh(2024, 1, 1, 23, 30)));
        assertEquals(3.0, PrayTime.getTimeZoneDouble(app), 0);
        PreferenceUtil.setTimezonePref(app, "Asia/Kolkata");
        // Asia/Kolkata is UTC+5:30, giving the fractional offset 5.5.
        assertEquals(5.5, PrayTime.getTimeZoneDouble(app), 0);
    }
}

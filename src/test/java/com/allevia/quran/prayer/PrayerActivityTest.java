package com.allevia.quran.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.widget.TextView;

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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrayerActivityTest.TestGeocoder.class)
public class PrayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Answers every reverse lookup with the addresses a test puts here. */
    @Implements(Geocoder.class)
    public static class TestGeocoder {
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }

    private PrayerActivity start() {
        PrayerActivity activity = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void storeMakkah() {
        PreferenceUtil.setLatitudePref(app, 21.4225);
        PreferenceUtil.setLongitudePref(app, 39.8262);
        PreferenceUtil.setTimezonePref(app, "Asia/Riyadh");
        PreferenceUtil.setFirstTimePrayer(app, false);
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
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
        List<String> times = PrayerUtil.getInstance(app).getPrayerTimes(today, 21.4225, 39.8262, 3);
        int[] views = {R.id.tv_prayer_fajr, R.id.tv_prayer_sunrise, R.id.tv_prayer_dhuhr, R.id.tv_prayer_asr, 0,
                R.id.tv_prayer_maghribt, R.id.tv_prayer_isha};
        for (int i = 0; i < views.length; i++) {
            if (views[i] != 0) assertEquals(times.get(i), text(activity, views[i]));
        }
        android.util.Pair<Integer, String> next = PrayerUtil.getRemainingPrayerTime(app);
        assertEquals(activity.getString(activity.getPrayerLabels().get(next.first)), text(activity, R.id.textNextPrayer));
        assertEquals(next.second.substring(0, 5), text(activity, R.id.textPraytime));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adjust_fajr", "10").apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        int fajr = Integer.parseInt(times.get(0).substring(0, 2)) * 60 + Integer.parseInt(times.get(0).substring(3)) + 10;
        assertEquals(String.format(Locale.ENGLISH, "%02d:%02d", fajr / 60, fajr % 60), text(activity, R.id.tv_prayer_fajr));
    }

    @Test
    public void firstStartAsksForLocationAndStoresTheFixWithItsZone() {
        PrayerActivity activity = start();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5074);
        fix.setLongitude(-0.1278);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity.onRequestPermissionsResult(105, new String[0], new int[0]);
        assertEquals(51.5074, PreferenceUtil.getLatitudePref(app), 0);
        assertEquals(-0.1278, PreferenceUtil.getLongitudePref(app), 0);
        assertEquals(java.util.TimeZone.getDefault().getID(), PreferenceUtil.getTimezonePref(app));
        assertFalse(PreferenceUtil.getFirstTimePrayer(app));
        assertEquals(PrayerUtil.getInstance(app).getPrayerTimes(Calendar.getInstance(), 51.5074, -0.1278,
                PrayTime.getDefaultTimeZoneDouble()).get(2), text(activity, R.id.tv_prayer_dhuhr));
    }

    @Test
    public void deniedPermissionToastsAndLocationOffOffersTheSettings() {
        PrayerActivity activity = start();
        activity.onRequestPermissionsResult(105, new String[0], new int[0]);
        assertEquals(activity.getString(R.string.location_caution), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(activity).clearNextStartedActivities();
        activity.getLocation(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gps_settings_title), shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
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
        address.setSubAdminArea("null");
        address.setAdminArea("Makkah Province");
        TestGeocoder.addresses.add(address);
        activity.getLocation(false, true);
        assertEquals("Makkah Province ", text(activity, R.id.address));
        address.setSubAdminArea("Jeddah");
        activity.getLocation(false, true);
        assertEquals("Jeddah", PreferenceUtil.getCity(app));
        address.setLocality("Makkah");
        activity.getLocation(false, true);
        assertEquals("Makkah", PreferenceUtil.getCity(app));

        TestGeocoder.addresses.clear();
        activity.getLocation(false, true);
        assertEquals("Makkah", PreferenceUtil.getCity(app));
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
        assertEquals(activity.getString(R.string.location_internet_not_ready), text(activity, R.id.address));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PrayerSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void batteryDialogCancelClosesTheScreenAndOkAsksForTheExemption() {
        storeMakkah();
        PrayerActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("package:com.allevia.sudais", activity.intent.getDataString());

        activity = start();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowAlertDialog.reset();
        start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storedLanguageSetsLocaleAndDirection() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_language", "ar").apply();
        PrayerActivity activity = start();
        assertEquals("ar", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
    }
}

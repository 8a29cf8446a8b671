/*
 * Shows today's prayer times for a location, along with the next prayer and the time left until
 * it, and recomputes them every 30 seconds. onCreate applies the saved language and asks for an
 * exemption from battery optimization, and initViews fills in the saved city and today's date.
 * onResume calls getLocation, which loads the stored coordinates and, when they are missing,
 * forced or not yet set for the first time, goes through requestLocation and getCurrentLocation to
 * ask for permission or read GPSTracker. The latitude, longitude and timezone fields are shared
 * state that initTimes reads. A permission result sets isFromPermissions so that the next onResume
 * does not start a second lookup.
 */
package com.allevia.quran.prayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.allevia.quran.App;
import com.allevia.quran.Tools;
import com.allevia.quran.common.ActivityUtils;
import com.allevia.quran.common.PreferenceUtil;
import com.allevia.sudais.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class PrayerActivity extends AppCompatActivity {
    public TextView textNextPrayer, textPraytime, address;
    /**
     * Written by getLocation from preferences and by getCurrentLocation from the tracker, then
     * read by initTimes; a latitude of -1 is treated as "no location yet".
     */
    public double latitude, longitude, timezone;
    public AppCompatActivity activity = this;
    /**
     * Set in onRequestPermissionsResult and cleared by the following onResume.
     */
    public boolean isFromPermissions;
    public GPSTracker gps;
    /**
     * Holds at most one live timer: getLocation cancels the old one before starting a new one, and
     * onStop and onDestroy cancel it.
     */
    public CountDownTimer refresh_times;
    public Intent intent;
    public String packageName;
    public AlertDialog batteryDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so that the layout and strings inflate in
        // the chosen language.
        refreshLocale(this, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prayer);
        ActivityUtils.setupToolbar(this, R.string.cat_prayer_times);
        Tools.setSystemBarColor(activity);
        gps = new GPSTracker(PrayerActivity.this);
        intent = new Intent();
        packageName = getPackageName();
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
        // Shown on every onCreate while the app is still subject to battery optimization; the
        // dialog cannot be cancelled, so the user must pick one of its two buttons.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.athan_background));
            builder.setTitle(getString(R.string.caution));
            builder.setCancelable(false);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Declining closes the prayer screen entirely.
                    finish();
                }
            });
            builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    // The system request screen needs the app identified as a "package:" URI.
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                }
            });
            // Kept in a field so onDestroy can dismiss it if it is still showing.
            batteryDialog = builder.create();
            batteryDialog.show();
        }

        initViews();
    }

    private void initViews() {
        textNextPrayer = findViewById(R.id.textNextPrayer);
        address = findViewById(R.id.address);
        textPraytime = findViewById(R.id.textPraytime);
        // The city comes from the last successful geocoding in getCurrentLocation.
        if (PreferenceUtil.getCity(activity) != null) {
            address.setText(PreferenceUtil.getCity(activity));
        }
        setDate();
    }

    public final void setDate() {
        // Any failure here is ignored and tv_date keeps its layout text; the month name is always
        // in English, whatever language was chosen.
        try {
            Calendar calendar = Calendar.getInstance();
            String day = calendar.get(Calendar.DAY_OF_MONTH) + "";
            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
            String year = calendar.get(Calendar.YEAR) + "";
            ((TextView) findViewById(R.id.tv_date)).setText(day + " " + month + " " + year);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.tag("a_testing").e("onResume");
        // Skip the lookup when resuming right after the permission dialog; the result handler already did it
        if (isFromPermissions) {
            isFromPermissions = false;
        } else {
            // Passes true so that a missing permission is requested rather than only reported.
            getLocation(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_prayer, menu);
        menu.findItem(R.id.action_settings).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, PrayerSettingsActivity.class));
                return true;
            case R.id.gps:
                Toast.makeText(this, getString(R.string.trying_update_location), Toast.LENGTH_SHORT).show();
                // force makes getLocation look the location up again even when coordinates are
                // already stored.
                getLocation(true, true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 105 is the request code used in requestLocation; withRequest is false here, so a
        // permission that is still denied shows a toast instead of asking again in a loop.
        if (requestCode == 105) {
            isFromPermissions = true;
            getLocation(false);
        }
    }

    public final void requestLocation(boolean withRequest) {
        Timber.tag("a_testing").e("requestLocation");
        Timber.tag("a_testing").e("requestLocation withRequest is " + withRequest);
        // The two rationale flags are only logged and do not affect the flow.
        boolean showFineRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        Timber.tag("a_testing").e("requestLocation showFineRationale " + showFineRationale);
        boolean showCoarseRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        Timber.tag("a_testing").e("requestLocation showCoarseRationale " + showCoarseRationale);
        // Asks only when both permissions are missing, so having either fine or coarse location is
        // enough to go on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (withRequest) {
                Timber.tag("a_testing").e("requestLocation  will request permission now");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION}, 105);
            } else {
                Toast.makeText(activity, getString(R.string.location_caution), Toast.LENGTH_SHORT).show();
            }
        } else {
            getCurrentLocation(withRequest);
        }
    }

    public final void getCurrentLocation(boolean withRequest) {
        Timber.tag("a_testing").e("getCurrentLocation withRequest is " + withRequest);
        // When the tracker can't give a location, nothing is overwritten and the times keep using
        // whatever getLocation loaded.
        if (gps.canGetLocation()) {
            Timber.tag("a_testing").e("getCurrentLocation gps.canGetLocation");
            latitude = gps.getLatitude(); // returns latitude
            longitude = gps.getLongitude(); // returns longitude
            // The numeric offset comes from the device time zone, while the stored preference
            // keeps the zone's ID.
            timezone = PrayTime.getDefaultTimeZoneDouble();
            Timber.tag("a_testing").e("getCurrentLocation latitude " + latitude);
            Timber.tag("a_testing").e("getCurrentLocation longitude " + longitude);
            Timber.tag("a_testing").e("getCurrentLocation timezone " + timezone);
            // A (0,0) fix means the tracker has none yet: the stored location stays in use and the
            // first-time flag stays set, so the next getLocation looks the location up again.
            if (latitude != 0 || longitude != 0) {
                PreferenceUtil.setLatitudePref(activity, latitude);
                PreferenceUtil.setLongitudePref(activity, longitude);
                PreferenceUtil.setTimezonePref(activity, TimeZone.getDefault().getID());
                PreferenceUtil.setFirstTimePrayer(PrayerActivity.this, false);
            } else {
                latitude = PreferenceUtil.getLatitudePref(activity);
                longitude = PreferenceUtil.getLongitudePref(activity);
                timezone = PrayTime.getTimeZoneDouble(activity);
            }
            // Runs before geocoding so that the times appear even when the device is offline or
            // the address lookup fails.
            initTimes();

            if (App.isConnected(PrayerActivity.this)) {
                Geocoder gcd = new Geocoder(PrayerActivity.this, Locale.getDefault());
                List<Address> addresses = null;
                try {
                    // Asks for at most one address; a null or empty result throws on get(0), the
                    // catch below handles it, and the saved city stays as it was.
                    addresses = gcd.getFromLocation(latitude, longitude, 1);
                    Timber.tag("a_testing").e("prayer activity address is " + addresses.get(0).toString());
                    Timber.tag("a_testing").e("prayer activity address is " + addresses.get(0).getLocality());
                    String city = addresses.get(0).getLocality();
                    // Falls back from locality to sub-admin area to admin area; the literal string
                    // "null" also counts as missing for the sub-admin area.
                    if (city == null) {
                        city = addresses.get(0).getSubAdminArea();
                        if (city == null || city.equals("null"))
                            city = addresses.get(0).getAdminArea();
                    }
                    Timber.tag("a_testing").e("prayer activity city is " + city);
                    PreferenceUtil.setCity(PrayerActivity.this, city);
                    address.setText(city + " ");
                } catch (Exception e) {
                    Timber.tag("a_testing").e("prayer activity exception is " + e);
                }
            } else {
                Toast.makeText(PrayerActivity.this, getString(R.string.location_internet_not_ready), Toast.LENGTH_LONG).show();
            }
        } else if (latitude == -1 || withRequest) {
            Timber.tag("a_testing").e("getCurrentLocation gps.showSettingsAlert");
            gps.showSettingsAlert(activity);
        }
    }

    public final void getLocation(boolean withRequest) {
        getLocation(withRequest, false);
    }

    /**
     * Loads the stored location, starts a fresh lookup only when it is needed, then shows the
     * times and restarts the refresh timer.
     */
    public final void getLocation(boolean withRequest, boolean force) {
        Timber.tag("a_testing").e("getLocation force is " + force + " withrequest is " + withRequest);
        latitude = PreferenceUtil.getLatitudePref(PrayerActivity.this);
        longitude = PreferenceUtil.getLongitudePref(PrayerActivity.this);
        timezone = PrayTime.getTimeZoneDouble(PrayerActivity.this);
        Timber.tag("a_testing").e("getLocation PreferenceUtil latitude is " + latitude);
        Timber.tag("a_testing").e("getLocation PreferenceUtil longitude is " + longitude);
        // A lookup happens if either coordinate is -1, if it was forced from the menu, or if the
        // first-time flag is still set because no real fix has been saved yet.
        if (latitude == -1 || longitude == -1 || force || PreferenceUtil.getFirstTimePrayer(PrayerActivity.this)) {
            Timber.tag("a_testing").e("getLocation location not enabled ");
            // Placeholder text until a successful geocoding replaces it with the city.
            address.setText(getString(R.string.location_internet_not_ready));
            gps.getLocation();
            requestLocation(withRequest);
        } else {
            Timber.tag("a_testing").e("getLocation will init time now ");
        }
        // Runs in both branches with whatever the fields now hold; after a lookup that reached
        // getCurrentLocation, this is a second computation.
        initTimes();
        if (refresh_times != null) {
            refresh_times.cancel();
            refresh_times = null;
        }
        // Recompute the times every 30 seconds, restarting the timer each time it runs out
        refresh_times = new CountDownTimer(30000, 30000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                initTimes();
                start();
            }
        }.start();
    }

    /**
     * Fills each prayer view from the computed list by position and shows the label and remaining
     * time of the next prayer.
     */
    public void initTimes() {
        Timber.tag("a_testing").e("initTimes ");
        PrayTime prayersTime = PrayerUtil.getInstance(PrayerActivity.this);
        Date today = new Date();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        final ArrayList<TextView> prayerTimesWidgets = getPrayerViews();
        final ArrayList<String> prayerTimes = prayersTime.getPrayerTimes(cal,
                latitude, longitude, timezone);
        // The list is indexed by position against getPrayerViews, which has seven entries, so a
        // longer list would throw; positions with a null view are skipped.
        for (int i = 0; i < prayerTimes.size(); i++) {
            if (prayerTimesWidgets.get(i) != null) {
                prayerTimesWidgets.get(i).setText(prayerTimes.get(i));
            }
        }

        // first is a position in getPrayerLabels; second must have at least five characters, and a
        // value such as "02:15:40" would show as "02:15".
        final Pair<Integer, String> remainingTime = PrayerUtil
                .getRemainingPrayerTime(PrayerActivity.this);
        // Used only for logging.
        final String prayTime = PrayerUtil.getNearPrayerTime(cal);
        Timber.tag("a_testing").e("getNearPrayerTime: " + prayTime);

        Timber.tag("a_testing").e("remainingTime: " + remainingTime);
        Timber.tag("a_testing").e("remainingTime.first: " + remainingTime.first);
        Timber.tag("a_testing").e("remainingTime.second: " + remainingTime.second);
        Timber.tag("a_testing").e("getPrayerLabels().get(remainingTime.first) " + getPrayerLabels().get(remainingTime.first));
        Timber.tag("a_testing").e("getString(getPrayerLabels().get(remainingTime.first)) " + getString(getPrayerLabels().get(remainingTime.first)));
        textNextPrayer.setText(getString(getPrayerLabels().get(remainingTime.first)));
        textPraytime.setText(remainingTime.second.substring(0, 5));
    }

    /**
     * The order must match the order of the computed times; position 4 has no view and is skipped
     * by initTimes.
     */
    public final ArrayList<TextView> getPrayerViews() {
        ArrayList<TextView> result = new ArrayList<>();
        result.add(findViewById(R.id.tv_prayer_fajr));
        result.add(findViewById(R.id.tv_prayer_sunrise));
        result.add(findViewById(R.id.tv_prayer_dhuhr));
        result.add(findViewById(R.id.tv_prayer_asr));
        // This time slot has no view of its own
        result.add(null);
        result.add(findViewById(R.id.tv_prayer_maghribt));
        result.add(findViewById(R.id.tv_prayer_isha));
        return result;
    }

    /**
     * Runs parallel to getPrayerViews, so the next-prayer position maps to a label; positions 4
     * and 5 both show the maghribt label.
     */
    public final ArrayList<Integer> getPrayerLabels() {
        ArrayList<Integer> result = new ArrayList<>();
        result.add(R.string.prayer_fajr);
        result.add(R.string.prayer_sunrise);
        result.add(R.string.prayer_dhuhr);
        result.add(R.string.prayer_asr);
        result.add(R.string.prayer_maghribt);
        result.add(R.string.prayer_maghribt);
        result.add(R.string.prayer_isha);
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the refresh while the screen is hidden; the getLocation call in onResume starts a
        // new timer.
        if (refresh_times != null) {
            refresh_times.cancel();
            refresh_times = null;
        }
    }

    @Override
    public void onDestroy() {
        App.B_offline_working_false();
        // A battery dialog still showing would outlive this window.
        if (batteryDialog != null) {
            batteryDialog.dismiss();
        }
        if (refresh_times != null) {
            refresh_times.cancel();
            refresh_times = null;
        }
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * Applies the saved language to this context and, when it differs, to the application context
     * too, so that strings loaded through either one match.
     */
    private void refreshLocale(Context context, boolean recreate) {
        String lan = PreferenceUtil.getSelectedLanguage(this);
        Locale locale = new Locale(lan);
        updateLocale(context, locale);

        Context appContext = context.getApplicationContext();

        if (context != appContext) {
            updateLocale(appContext, locale);
        }
    }

    /**
     * Sets the locale on the current configuration, lets the layout direction follow it so
     * right-to-left languages are mirrored, and pushes the configuration back into the resources.
     */
    private void updateLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

}

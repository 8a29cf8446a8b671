/*
 * Builds the prayer settings screen from an XML resource; its entries hold prayer_method,
 * prayer_asr and the adjust_ keys.
 */
package com.allevia.quran.prayer;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.allevia.sudais.R;

/**
 * The prayer settings that PrayerUtil.getInstance reads.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prayer_settings, rootKey);
    }
}

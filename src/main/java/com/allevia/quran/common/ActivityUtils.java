package com.allevia.quran.common;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.allevia.sudais.R;

public class ActivityUtils {
    /**
     * Makes the layout's toolbar the action bar, with the given title.
     */
    public static void setupToolbar(AppCompatActivity activity, @StringRes int titleRes) {
        activity.setSupportActionBar(activity.findViewById(R.id.toolbar));
        activity.getSupportActionBar().setTitle(titleRes);
    }
}

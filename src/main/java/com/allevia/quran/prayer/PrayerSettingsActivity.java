/*
 * Prayer settings screen: it applies the saved language, places SettingsFragment as the whole
 * content view, and shows a dismissible caution about manual adjustment. The dialog is created
 * again on each onCreate and dismissed in onDestroy so that it never outlives the window.
 */
package com.allevia.quran.prayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.allevia.quran.Tools;
import com.allevia.quran.common.PreferenceUtil;
import com.allevia.sudais.R;

import java.util.Locale;

public class PrayerSettingsActivity extends AppCompatActivity {
    private AlertDialog cautionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so that the fragment and the dialog strings load in the
        // chosen language.
        refreshLocale(this, true);
        super.onCreate(savedInstanceState);
        Tools.setSystemBarColor(this);
        // Not added to the back stack, so Back leaves the activity instead of emptying the content
        // area.
        replaceFragment(new SettingsFragment(), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.prayer_manual_adjust));
        builder.setTitle(getString(R.string.caution));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        cautionDialog = builder.create();
        cautionDialog.show();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing would outlive this window; the next onCreate shows a new one.
        cautionDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Swaps the fragment in android.R.id.content; with isTransition set, Back returns to the
     * previous fragment instead of leaving the screen.
     */
    public void replaceFragment(Fragment newFragment, boolean isTransition) {
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, newFragment);
        if (isTransition) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Same locale handling as in PrayerActivity: it updates both the activity's resources and the
     * application's resources.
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

    private void updateLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}

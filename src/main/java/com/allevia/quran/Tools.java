package com.allevia.quran;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.allevia.sudais.R;
import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;

public class Tools {
    /**
     * Draws the status bar in the theme's dark primary colour.
     */
    public static void setSystemBarColor(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    /**
     * Shows the icon file when there is one, else the image at url, else the placeholder, cropped
     * to a circle.
     */
    public static void displayImageRound(Context context, ShapeableImageView image, String url, String iconPath) {
        String source = iconPath == null || iconPath.isEmpty() ? url : iconPath;
        Glide.with(context).load(source).error(R.drawable.reciter).circleCrop().into(image);
    }
}

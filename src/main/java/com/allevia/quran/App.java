/*
 * Static members that need no Application instance: a network check that takes any Context, and a
 * flag shared across the process.
 */
package com.allevia.quran;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The application: tells whether a network is connected and keeps the offline-working flag.
 */
public class App extends Application {
    public static boolean offline_working;

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null and counts as not connected; a network that exists but is
        // still connecting also gives false.
        return info != null && info.isConnected();
    }

    public static void B_offline_working_false() {
        offline_working = false;
    }
}

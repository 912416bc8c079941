/*
 * Static helper that reports whether the active network is connected, using a context stored once
 * by init.
 */
package com.norverex.cintakusatuaryasatria;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the active network is connected. AudioCacheService hands it the application
 * context in onCreate; before that it answers false.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // Only the application context is stored, so the static field keeps no Activity or Service
        // alive.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // not connected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}

/*
 * Reports whether a network is connected, asking the system's connectivity service through a
 * context kept in a static field. setContext must run before any call to isAvailable, because the
 * field starts out null.
 */
package com.app.fivetrashmetalband;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    /**
     * Takes the application context that isAvailable asks.
     */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True when a network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When the connectivity service is missing, the answer is no network, the same as when
        // there is no active network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

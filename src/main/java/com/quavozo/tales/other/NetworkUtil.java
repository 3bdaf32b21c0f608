package com.quavozo.tales.other;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which kind of network the device is on.
 */
public class NetworkUtil {

    /**
     * Returns Constants.WIFI, Constants.MOBILE or Constants.NO_INTERNET for the active network.
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return Constants.WIFI;
            return Constants.MOBILE;
        }
        return Constants.NO_INTERNET;
    }
}

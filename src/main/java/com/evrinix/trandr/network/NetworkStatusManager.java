/*
 * Reports whether the device is online through one lazily created, shared instance that asks the
 * system connectivity service anew on every call.
 */
package com.evrinix.trandr.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrinix.trandr.EvriNix;

public class NetworkStatusManager {
    private static NetworkStatusManager instance;

    public static synchronized NetworkStatusManager getInstance() {
        if (instance == null) {
            instance = new NetworkStatusManager();
        }
        return instance;
    }

    /**
     * True when the device has a connected network.
     */
    public boolean checkNetWork() {
        ConnectivityManager cm = (ConnectivityManager) EvriNix.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and so does a network that exists
        // but is still connecting.
        return info != null && info.isConnected();
    }
}

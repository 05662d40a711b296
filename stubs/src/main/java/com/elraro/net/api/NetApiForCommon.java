package com.elraro.net.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Stand-in for the platform's network API: connected when the active network is. */
public class NetApiForCommon {
    private final Context context;

    public NetApiForCommon(Context context) {
        this.context = context;
    }

    public boolean isConnect() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

package com.skyworth.framework.skysdk.logger;

import android.util.Log;

/** Stand-in for the platform SDK's logger: writes to android.util.Log. */
public class SkyLogger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}

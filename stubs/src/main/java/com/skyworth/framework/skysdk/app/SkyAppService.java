package com.skyworth.framework.skysdk.app;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/** Stand-in for the platform SDK's app service: tells whether an app's process runs. */
public class SkyAppService {
    private final Context context;

    private SkyAppService(Context context) {
        this.context = context;
    }

    public static SkyAppService getSkyAppService(Context context) {
        return new SkyAppService(context);
    }

    public boolean isAppRunning(String pkg) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName != null && process.processName.equals(pkg))
                    return true;
            }
        }
        return false;
    }
}

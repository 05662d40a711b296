package com.skyworth.framework.skysdk.ipc;

import android.app.Service;

/**
 * Stand-in for the platform SDK's service with a command connector. There is no connector here:
 * once the service is created the connector counts as ready, and onCmdConnectorInit() is called.
 */
public abstract class SkyService extends Service implements SkyApplication.SkyCmdConnectorListener {
    @Override
    public void onCreate() {
        super.onCreate();
        onCmdConnectorInit();
    }
}

package com.elraro.user.api;

import com.skyworth.framework.skysdk.ipc.SkyApplication;

/**
 * Stand-in for the platform's sign-in service: the signed-in session is the Java system property
 * "skyuser.session", null when unset.
 */
public class SkyUserApi {
    public SkyUserApi(SkyApplication.SkyCmdConnectorListener listener) {
    }

    public String getSession() {
        return System.getProperty("skyuser.session");
    }
}

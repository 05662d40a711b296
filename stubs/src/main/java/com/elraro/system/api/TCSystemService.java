package com.elraro.system.api;

import com.elraro.system.data.TCInfoSetData;
import com.elraro.system.data.TCSetData;
import com.skyworth.framework.skysdk.ipc.SkyApplication;

/**
 * Stand-in for the TV's system service (a device service): the setting of a key is the Java
 * system property "tc." + key, and null when that property is unset.
 */
public class TCSystemService {
    private static final TCSystemService INSTANCE = new TCSystemService();

    public static TCSystemService getInstance(SkyApplication.SkyCmdConnectorListener listener) {
        return INSTANCE;
    }

    public TCSetData getSetData(String key) {
        String value = System.getProperty("tc." + key);
        return value == null ? null : new TCInfoSetData(value);
    }
}

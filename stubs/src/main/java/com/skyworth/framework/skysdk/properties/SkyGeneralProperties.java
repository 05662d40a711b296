package com.skyworth.framework.skysdk.properties;

/**
 * Stand-in for the platform's general properties: each key is read from the Java system property
 * of the same name, null when unset.
 */
public class SkyGeneralProperties {
    public enum GeneralPropKey {
        CURRENT_LOGGER_SERVER
    }

    public static String getProperty(GeneralPropKey key) {
        return System.getProperty(key.name());
    }
}

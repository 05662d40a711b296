package com.skyworth.framework.skysdk.logger;

import android.net.Uri;

/**
 * Stand-in for the platform SDK's ServerLogInfo: the content URIs of the log provider, on its
 * authority, with the paths that its UriMatcher takes.
 */
public class ServerLogInfo {
    private static final String BASE = "content://com.elraro.logcatcher.ProviderAuth/";

    public static final Uri APPLOGINSERTURI = Uri.parse(BASE + "apploginfo");
    public static final Uri APPLOGCONTENTURI = Uri.parse(BASE + "apploginfo");
    public static final Uri CRASHLOGINSERTURI = Uri.parse(BASE + "crashloginfo");
    public static final Uri CRASHLOGCONTENTURI = Uri.parse(BASE + "crashloginfo");
    public static final Uri CRASHCHECKMD5URI = Uri.parse(BASE + "crashcheckmd5");
    public static final Uri ANCHORLOGINSERTURI = Uri.parse(BASE + "anchorloginfo");
    public static final Uri ANCHORLOGCHECKNOSUBMITURI = Uri.parse(BASE + "anchorlogchecksub");
}

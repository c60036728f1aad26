package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/**
 * Part of the plain video-player stand-in (stubs/, named in the README): only the members that the
 * plug-in calls.
 */
public final class Util {
    /**
     * Omits the app version, unlike ExoPlayer.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}

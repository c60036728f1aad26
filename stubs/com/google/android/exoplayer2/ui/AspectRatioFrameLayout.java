package com.google.android.exoplayer2.ui;

/**
 * Part of the plain video-player stand-in (stubs/, named in the README): only the members that the
 * plug-in calls.
 */
public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FILL = 3;
}

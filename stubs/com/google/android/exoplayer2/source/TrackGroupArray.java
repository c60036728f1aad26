package com.google.android.exoplayer2.source;

/**
 * Part of the plain video-player stand-in (stubs/, named in the README): only the members that the
 * plug-in calls.
 */
public final class TrackGroupArray {
}

package com.google.android.exoplayer2.extractor;

/**
 * Part of the plain video-player stand-in (stubs/, named in the README): only the members that the
 * plug-in calls.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}

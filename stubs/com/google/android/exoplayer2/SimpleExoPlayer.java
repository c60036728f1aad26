package com.google.android.exoplayer2;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.LoopingMediaSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the plain video-player stand-in (stubs/, named in the README). It "plays" the prepared
 * file: once prepared it reports STATE_READY to its listeners on the main looper, and, unless the
 * source loops, STATE_ENDED when the file's duration has been played. The duration is read with
 * MediaMetadataRetriever, as on a device. A local file that is not there is reported to onPlayerError
 * once its loader gives up, 100 ms after prepare.
 */
public class SimpleExoPlayer {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            playingSinceMs = -1;
            setState(Player.STATE_ENDED);
        }
    };

    private LoopingMediaSource source;
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long playingSinceMs = -1;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * ExoPlayer learns the duration only once the timeline loads and reports it through
     * onTimelineChanged; this stub reads it at once and never calls onTimelineChanged,
     * onTracksChanged or onLoadingChanged.
     */
    public void prepare(final LoopingMediaSource mediaSource) {
        stop();
        source = mediaSource;
        positionMs = 0;
        durationMs = ReadDuration(mediaSource.childSource.uri.getPath());
        state = Player.STATE_BUFFERING;
        String scheme = mediaSource.childSource.uri.getScheme();
        if ((scheme == null || scheme.equals("file")) && !new File(mediaSource.childSource.uri.getPath()).isFile()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (Player.EventListener listener : new ArrayList<>(listeners)) {
                        listener.onPlayerError(new ExoPlaybackException());
                    }
                }
            }, 100);
            // Unlike ExoPlayer, which moves to STATE_IDLE on error, this stub stays in
            // STATE_BUFFERING.
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (source != mediaSource) return;
                setState(Player.STATE_READY);
                UpdateClock();
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        if (state == Player.STATE_READY) {
            UpdateClock();
            Notify();
        }
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (playingSinceMs < 0) return positionMs;
        return positionMs + SystemClock.uptimeMillis() - playingSinceMs;
    }

    /**
     * ExoPlayer reports seeks through onSeekProcessed; this stub does not.
     */
    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        if (playingSinceMs >= 0) playingSinceMs = SystemClock.uptimeMillis();
        if (state == Player.STATE_READY) UpdateClock();
    }

    /**
     * Unlike ExoPlayer, stop here tells no listener of the change to STATE_IDLE.
     */
    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
        source = null;
        playingSinceMs = -1;
        state = Player.STATE_IDLE;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    /** Starts or pauses the play clock, and schedules the end of a source that does not loop. */
    private void UpdateClock() {
        mainHandler.removeCallbacks(ended);
        if (!playWhenReady) {
            positionMs = getCurrentPosition();
            playingSinceMs = -1;
            return;
        }
        if (playingSinceMs < 0) playingSinceMs = SystemClock.uptimeMillis();
        // Only a loop count of 1 ever ends here; ExoPlayer also ends other finite loop counts.
        if (source.loopCount == 1 && durationMs != TIME_UNSET) {
            mainHandler.postDelayed(ended, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void setState(int newState) {
        state = newState;
        Notify();
    }

    private void Notify() {
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private static long ReadDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? TIME_UNSET : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return TIME_UNSET;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}

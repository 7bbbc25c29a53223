/*
 * Stand-in for androidx.media3's ExoPlayer (media3 is not served by Maven Central, and a player is
 * not rebuilt here). It loads the MediaItem's URI off the main thread and reads the duration from
 * the MP4 movie header, then reports STATE_READY on the main looper. With playWhenReady it plays
 * on the main looper's clock and reports STATE_ENDED once the duration has passed. A media that
 * cannot be loaded never gets ready. No frame or sound is decoded.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {

    /** The duration before the media has been loaded. */
    public static final long TIME_UNSET = -1;

    public static final class Builder {
        public Builder(Context context) { }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endOfMedia = () -> notifyState(STATE_ENDED);
    private MediaItem mediaItem;
    private volatile boolean released;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long durationMs = TIME_UNSET;
    private long startedAtMs = -1;
    private float volume = 1f;

    private ExoPlayer() { }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem item) {
        this.mediaItem = item;
    }

    public void prepare() {
        MediaItem item = mediaItem;
        new Thread(() -> {
            long duration;
            try (InputStream in = new URL(item.uri.toString()).openStream()) {
                duration = movieDurationMs(ByteBuffer.wrap(in.readAllBytes()));
            } catch (Exception e) {
                return;
            }
            if (duration <= 0) return;
            mainHandler.post(() -> {
                if (released) return;
                durationMs = duration;
                notifyState(STATE_READY);
                if (playWhenReady) startPlaying();
            });
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playWhenReady && playbackState != STATE_IDLE) startPlaying();
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (startedAtMs < 0) return 0;
        return Math.min(durationMs, SystemClock.uptimeMillis() - startedAtMs);
    }

    public void stop() {
        mainHandler.removeCallbacks(endOfMedia);
        startedAtMs = -1;
        playbackState = STATE_IDLE;
    }

    public void release() {
        released = true;
        stop();
        listeners.clear();
    }

    private void startPlaying() {
        if (startedAtMs >= 0) return;
        startedAtMs = SystemClock.uptimeMillis();
        mainHandler.postDelayed(endOfMedia, durationMs);
    }

    private void notifyState(int state) {
        playbackState = state;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(state);
    }

    /** Finds moov/mvhd and returns its duration in milliseconds, or -1 when there is none. */
    private static long movieDurationMs(ByteBuffer data) {
        while (data.remaining() >= 8) {
            int start = data.position();
            long size = data.getInt() & 0xFFFFFFFFL;
            String type = new String(new byte[]{data.get(), data.get(), data.get(), data.get()},
                    StandardCharsets.US_ASCII);
            if (size == 1) size = data.getLong();
            else if (size == 0) size = data.limit() - start;
            if (size < 8 || start + size > data.limit()) return -1;
            if (type.equals("moov")) {
                ByteBuffer moov = data.duplicate();
                moov.limit((int) (start + size));
                return movieDurationMs(moov);
            }
            if (type.equals("mvhd")) {
                int version = data.get();
                data.position(data.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = data.getInt() & 0xFFFFFFFFL;
                long duration = version == 1 ? data.getLong() : data.getInt() & 0xFFFFFFFFL;
                return timescale == 0 ? -1 : duration * 1000 / timescale;
            }
            data.position((int) (start + size));
        }
        return -1;
    }
}

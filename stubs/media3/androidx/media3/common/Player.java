/*
 * Stand-in for androidx.media3's Player: the playback states and the listener the SDK uses.
 */
package androidx.media3.common;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) { }
    }
}

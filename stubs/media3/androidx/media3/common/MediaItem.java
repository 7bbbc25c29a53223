/*
 * Stand-in for androidx.media3's MediaItem (media3 is not served by Maven Central): only what
 * the SDK calls, plus the URI that the stand-in player loads.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {

    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}

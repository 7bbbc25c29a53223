/*
 * Stand-in for androidx.media3's AspectRatioFrameLayout: the resize mode the SDK names.
 */
package androidx.media3.ui;

public final class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_ZOOM = 4;

    private AspectRatioFrameLayout() { }
}

/*
 * Stand-in for androidx.media3's PlayerView: a FrameLayout that holds its player. It renders no
 * frames; the controller and resize mode are accepted and have nothing to act on.
 */
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {

    private Player player;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) { }

    public void setResizeMode(int resizeMode) { }
}

/*
 * Starts the engine's player off the calling thread while holding the engine's lock, then seeks to
 * any saved position.
 */
package app.postprocess;

import java.io.IOException;

public class PlaybackStarter extends Thread {
    public final PlaybackEngine player;

    public PlaybackStarter(PlaybackEngine player) {
        this.player = player;
    }

    @Override
    public void run() {
        try {
            synchronized (player.lock) {
                if (player.mediaPlayer == null) {
                    // we have been released, so bail
                    return;
                }
                // Playback begins only if the UI reports buffering or a status of 1. The saved
                // position is applied once and then reset to -1.
                if (player.ui.isBuffering() || player.ui.getStatus() == 1) {
                    player.mediaPlayer.start();
                    if (player.savedPosition != -1) {
                        player.mediaPlayer.seekTo(player.savedPosition);
                        player.savedPosition = -1;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

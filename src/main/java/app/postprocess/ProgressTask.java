/*
 * Timer task that restarts the engine from its start position. seekTo on the engine also sets
 * savedPosition, so PlaybackStarter seeks there again after starting.
 */
package app.postprocess;

import java.util.TimerTask;

public class ProgressTask extends TimerTask {
    public final PlaybackEngine player;

    public ProgressTask(PlaybackEngine player) {
        this.player = player;
    }

    @Override
    public void run() {
        player.seekTo((int)player.startMs);
        PlaybackEngine.startPlayback(player);
    }
}

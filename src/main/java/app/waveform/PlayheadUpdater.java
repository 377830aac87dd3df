/*
 * Moves the editor's play head once per display frame while playback runs. start posts a single
 * Choreographer callback, and the null check stops repeated calls from adding a second one. The
 * callback then re-posts itself every frame. Each frame it reads the player's position through the
 * listener, and if that position has not changed since the stored stamp, it extrapolates the
 * position from the elapsed frame time.
 */
package app.waveform;

import android.view.Choreographer;

import app.editor.EditController;
import app.postprocess.EnhanceController;
import app.postprocess.PlaybackEngine;
import app.postprocess.Player;
import app.postprocess.SelectionTracker;

public class PlayheadUpdater implements SelectionTracker {
    public PlayheadFrameCallback frameCallback;
    public SelectionTracker.SelectionListener listener;

    public synchronized void start() {
        if (frameCallback == null) {
            frameCallback = new PlayheadFrameCallback();
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }

    public class PlayheadFrameCallback implements Choreographer.FrameCallback {
        @Override
        public void doFrame(long frameTimeNanos) {
            SelectionTracker.SelectionListener current = listener;
            if (current != null) {
                EnhanceController controller = (EnhanceController) current;
                Player player = controller.player;
                if (player != null) {
                    long position = ((PlaybackEngine) player).getPosition();
                    if (position == controller.lastStampStart && ((PlaybackEngine) controller.player).isPlaying()) {
                        // The player has not reported a new position yet:
                        // extrapolate from the elapsed frame time
                        long lastPosition = controller.lastStampStart;
                        // The nanoseconds elapsed since the stamp are turned into milliseconds and
                        // 16 is subtracted: a stamp of 1000 and a frame 48 ms later give 48 + 1000
                        // - 16 = 1032.
                        position = (frameTimeNanos - controller.lastStampEnd) / 1000000L + lastPosition - 16L;
                    } else {
                        // Stamps the new position with this frame's time, which later frames use
                        // as the base for extrapolation.
                        controller.lastStampStart = position;
                        controller.lastStampEnd = frameTimeNanos;
                    }

                    // Positions of 0 or below are not drawn. Past the duration the tabs are enabled
                    // again instead of moving the head.
                    if (((PlaybackEngine) controller.player).isPlaying() && position > 0L) {
                        if (position > controller.durationSec) {
                            ((EditController) controller.editHost).enableTabs();
                        } else {
                            ((EditController) controller.editHost).view.setPlayHeadPosition(position);
                        }
                    }
                }
            }

            // Without re-posting, the callback would run only once.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}

/*
 * Declares the callbacks a player uses to query and update its view, and the states a player can
 * report.
 */
package app.postprocess;

public interface Player {
    interface ViewCallback {
        boolean isBuffering();
        int getStatus();
        void updateProgress();
        void refresh();
    }

    enum PlayerState {
        IDLE,
        INITIALIZED,
        READY,
        PLAYING,
        PAUSED
    }
}

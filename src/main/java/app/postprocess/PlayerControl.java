/*
 * Declares the playback controls: querying state and playing, pausing, suspending, restoring,
 * stopping, resetting and teardown.
 */
package app.postprocess;

public interface PlayerControl {
    interface PlayerListener {

    }

    public Player.PlayerState getPlayerState();
    public void restorePlayback();
    public void suspendPlayback();
    void pausePlayback();
    public void reset();
    public void stop();
    boolean isPlaying();
    void onDestroy();
}

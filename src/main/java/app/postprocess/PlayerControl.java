package app.postprocess;

/**
 * Playback operations exposed to callers. State values come from Player.PlayerState.
 */
public interface PlayerControl {
    interface PlayerListener {

    }

    public Player.PlayerState getState();
    public void start();
    public void pause();
    public void reset();
    public void stop();
    boolean isPlaying();
    void onDestroy();
}

/*
 * Wraps an AudioPlayer in a state machine whose current state object decides what each public call
 * does. A new engine starts idle. setPlugin builds a fading player and moves to initialized,
 * setPath or setUri prepares it and moves to ready, start goes to playing, pause or stop go to
 * paused, and release returns to idle. The synchronized public methods forward to the current
 * state, and any call a state does not override falls through to a BaseState no-op. Starting
 * playback raises the host volume to 100 percent and saves the monitor mix, which pause, stop,
 * reset or completion restore.
 */
package app.postprocess;

import android.net.Uri;
import android.os.PowerManager;

import app.motiv.callbacks.AudioDeviceManager;
import app.host.AudioHost;
import audio.wrapper.AudioServiceHolder;
import com.galrera.motiv.audioservice.proxy.MotivAudioProxyService;
import com.galrera.motiv.usbaudiolib.AudioPlayer;
import com.galrera.motiv.usbaudiolib.FadingAudioPlayer;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;
import dsp.AppServices;

import java.util.Timer;

public class PlaybackEngine implements Player, AudioPlayer.OnCompletionListener {
    public PlaybackHost host;
    public AudioPlayer mediaPlayer;
    public AudioPlugin plugin;
    public Player.ViewCallback ui;
    public String path;
    public Uri uri;
    /**
     * Range and fade values in milliseconds. applyFadeSettings narrows them to int when it pushes
     * them to the FadingAudioPlayer.
     */
    public long startMs, stopMs, fadeInMs, fadeOutMs;
    /**
     * Position that PlaybackStarter seeks to after starting, with -1 meaning none; seekTo and
     * pause set it.
     */
    public int savedPosition;
    /**
     * When true, reaching the end replays from startMs instead of returning to ready.
     */
    public boolean restarting;
    /**
     * savedLevel is the monitor mix read before playback forced the volume to 100. wasPlaying is
     * whether that change succeeded. It gates each restore and is cleared afterwards, so the level
     * is restored once.
     */
    public int savedLevel;
    public boolean wasPlaying;
    /**
     * PlaybackStarter synchronizes on this object, while the engine's synchronized methods use the
     * engine's own monitor.
     */
    public final Object lock = new Object();
    public BaseState state;
    /**
     * Created on the first restart after completion, reused by later restarts, and cancelled and
     * cleared on release.
     */
    private Timer restartTimer;

    public PlaybackEngine(PlaybackHost host) {
        this.host = host;
        state = new IdleState();
    }

    /**
     * A player exists but has no source yet. Setting a path or URI prepares it synchronously and
     * moves to ready.
     */
    public class InitializedState extends ConfiguredState {

        @Override
        public PlayerState getState() {
            return PlayerState.INITIALIZED;
        }

        @Override
        public void setPath(String path) {
            PlaybackEngine.this.path = path;
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            // move to the ready state
            setState(PlaybackEngine.this, new ReadyState());
        }

        @Override
        public void setUri(Uri uri) {
            PlaybackEngine.this.uri = uri;
            mediaPlayer.setDataSource(uri);
            mediaPlayer.prepare();
            // move to the ready state
            setState(PlaybackEngine.this, new ReadyState());
        }
    }

    /**
     * No player exists. seekTo only remembers the position, and prepare rebuilds the player from
     * the stored plugin and source and then applies that position.
     */
    public class IdleState extends BaseState {
        /**
         * -1 means no pending seek.
         */
        public int seekPosition = -1;

        @Override
        public void setPlugin(AudioPlugin plugin) {
            PlaybackEngine.this.plugin = plugin;
            // Requires AudioDeviceManager.INSTANCE.device to be set. The player created here is always a
            // FadingAudioPlayer, which applyFadeSettings relies on.
            mediaPlayer = new FadingAudioPlayer(AudioDeviceManager.createAudioPlayer(AudioDeviceManager.INSTANCE.device));
            mediaPlayer.addAudioPlugin(plugin);
            mediaPlayer.setWakeMode(PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnCompletionListener(PlaybackEngine.this);
            setState(PlaybackEngine.this, new InitializedState());
        }
        @Override
        public void prepare() {
            // These calls go through the engine, so each runs against the state the previous one
            // set. Idle builds the player, initialized loads the source, and the seek then runs on
            // the prepared player.
            PlaybackEngine.this.setPlugin(plugin);
            // The path takes precedence over the URI whenever it is set.
            if (path == null) {
                // we are using a URI
                PlaybackEngine.this.setUri(uri);
            } else {
                // we are using a path
                PlaybackEngine.this.setPath(path);
            }
            if (seekPosition != -1) {
                mediaPlayer.seekTo(seekPosition);
            }
        }

        @Override
        public void seekTo(int position) {
            seekPosition = position;
        }
    }

    /**
     * Base for every state that holds a player; release, reset and applyFadeSettings here use
     * mediaPlayer directly.
     */
    public class ConfiguredState extends BaseState {

        @Override
        public void release() {
            // Cancelled first so that no scheduled restart task runs after the player is released.
            if (restartTimer != null) {
                restartTimer.cancel();
                restartTimer = null;
            }
            mediaPlayer.release();
            ui.refresh();
            mediaPlayer = null;
            setState(PlaybackEngine.this, new IdleState());
        }
        @Override
        public void reset() {
            // Restores the monitor level that startPlayback forced to 100, then releases as usual.
            if (wasPlaying) {
                ((AudioHost) host).setVolumePercent(savedLevel);
                wasPlaying = false;
            }
            release();
        }
        /**
         * Values are narrowed from long to int milliseconds.
         */
        @Override
        public void applyFadeSettings() {
            ((FadingAudioPlayer) mediaPlayer).setStartTime((int) startMs);
            ((FadingAudioPlayer) mediaPlayer).setStopTime((int) stopMs);
            ((FadingAudioPlayer) mediaPlayer).setFadeInLength((int) fadeInMs);
            ((FadingAudioPlayer) mediaPlayer).setFadeOutLength((int) fadeOutMs);
        }
    }

    /**
     * States with a prepared source, where seeking and position reads go straight to the player.
     */
    public class ActiveState extends ConfiguredState {
        @Override
        public void seekTo(int position) {
            mediaPlayer.seekTo(position);
        }

        @Override
        public int getPosition() {
            return mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Default behaviour for every state: each call does nothing, getPosition returns 0, the state
     * reports IDLE, and neither pausing nor resuming is allowed. The engine's isPlaying returns
     * canPause, so only PlayingState reports playing.
     */
    public class BaseState {
        public void release() {
        }

        public void reset() {
        }

        public void applyFadeSettings() {
        }
        public PlayerState getState() {
            return PlayerState.IDLE;
        }
        public void prepare() {
        }

        public void setUri(Uri uri) {
        }

        public void setPath(String path) {
        }

        public void seekTo(int position) {
        }

        public int getPosition() {
            return 0;
        }

        public void start() {
        }

        public void setPlugin(AudioPlugin plugin) {
        }

        public boolean canResume() {
            return false;
        }

        public boolean canPause() {
            return false;
        }

        public void pause() {
        }

        public void stop() {
        }

        public void onCompleted() {
        }
    }

    public class ReadyState extends ActiveState {

        @Override
        public PlayerState getState() {
            return PlayerState.READY;
        }

        /**
         * Fade settings are pushed again just before starting, so values given to setFadeRange
         * while no player existed still reach it.
         */
        @Override
        public void start() {
            applyFadeSettings();
            // The state becomes playing at once, while the player itself is started on a
            // PlaybackStarter thread.
            PlaybackEngine.startPlayback(PlaybackEngine.this);
            setState(PlaybackEngine.this, new PlayingState());
        }
    }

    public class PlayingState extends ActiveState {

        @Override
        public PlayerState getState() {
            return PlayerState.PLAYING;
        }

        @Override
        public boolean canPause() {
            return true;
        }

        /**
         * In restart mode the player is reset and a ProgressTask runs 50 ms later to seek to
         * startMs and start again, with the service kept in the foreground; the state stays
         * playing. Otherwise the player rewinds to startMs, returns to ready and restores the
         * volume.
         */
        @Override
        public void onCompleted() {
            if (restarting) {
                if (AudioServiceHolder.instance != null) {
                    MotivAudioProxyService service = AudioServiceHolder.audioService;
                    if (service != null) {
                        service.keepForeground = true;
                    }
                }
                mediaPlayer.reset();
                // restart from the start position after a short delay
                if (restartTimer == null) {
                    restartTimer = new Timer();
                }
                restartTimer.schedule(new ProgressTask(PlaybackEngine.this), 50L);
            } else {
                mediaPlayer.seekTo((int)startMs);
                setState(PlaybackEngine.this, new ReadyState());
                ui.refresh();
                if (wasPlaying) {
                    ((AudioHost) host).setVolumePercent(savedLevel);
                    wasPlaying = false;
                }
            }
            // Progress is updated in both branches.
            ui.updateProgress();
        }

        /**
         * savedPosition is read after pausing, so a later start from paused seeks back to it in
         * PlaybackStarter.
         */
        @Override
        public void pause() {
            mediaPlayer.pause();
            ui.refresh();
            savedPosition = mediaPlayer.getCurrentPosition();
            if (wasPlaying) {
                ((AudioHost) host).setVolumePercent(savedLevel);
                wasPlaying = false;
            }
            setState(PlaybackEngine.this, new PausedState());
        }

        /**
         * Leads to the same paused state as pause, but leaves savedPosition unchanged.
         */
        @Override
        public void stop() {
            mediaPlayer.stop();
            ui.refresh();
            if (wasPlaying) {
                ((AudioHost) host).setVolumePercent(savedLevel);
                wasPlaying = false;
            }
            setState(PlaybackEngine.this, new PausedState());
        }
    }

    public class PausedState extends ActiveState {

        @Override
        public PlayerState getState() {
            return PlayerState.PAUSED;
        }

        @Override
        public boolean canResume() {
            return true;
        }

        /**
         * Resumes without reapplying fade settings, unlike ReadyState.start.
         */
        @Override
        public void start() {
            PlaybackEngine.startPlayback(PlaybackEngine.this);
            setState(PlaybackEngine.this, new PlayingState());
        }

        /**
         * Stopping while paused does nothing.
         */
        @Override
        public void stop() {
        }
    }

    public static void setState(PlaybackEngine player, BaseState state) {
        player.state = state;
    }


    @Override
    public synchronized void onCompletion(AudioPlayer mp) {
        state.onCompleted();
    }

    public synchronized void setPlugin(AudioPlugin plugin) {
        state.setPlugin(plugin);
    }

    public synchronized void setPath(String path) {
        state.setPath(path);
    }

    public synchronized void setUri(Uri uri) {
        state.setUri(uri);
    }

    /**
     * savedPosition is set in every state, so PlaybackStarter applies the position again the next
     * time it starts the player.
     */
    public synchronized void seekTo(int position) {
        state.seekTo(position);
        savedPosition = position;
    }

    /**
     * Does nothing unless the service holder instance exists. Otherwise it starts the player on a
     * new thread and records the monitor mix, or -1 without services. It then sets the host volume
     * to 100 and keeps whether that succeeded in wasPlaying.
     */
    public static void startPlayback(PlaybackEngine player) {
        if (AudioServiceHolder.instance != null) {
            MotivAudioProxyService service = AudioServiceHolder.audioService;
            if (service != null) {
                service.useEditActivity = true;
            }
            new PlaybackStarter(player).start();
            AppServices instance = ((AudioHost)player.host).services;
            player.savedLevel = instance != null ? instance.getMonitorMix() : -1;
            player.wasPlaying = ((AudioHost)player.host).setVolumePercent(100);
        }
    }

    public synchronized void pause() {
        state.pause();
    }

    public synchronized int getPosition() {
        return state.getPosition();
    }

    public synchronized void setRestarting(boolean restarting) {
        this.restarting = restarting;
    }

    /**
     * The values are stored in every state but reach the player only while one exists; otherwise
     * ReadyState.start pushes them later.
     */
    public synchronized void setFadeRange(long start, long stop, long fadeIn, long fadeOut) {
        startMs = start;
        stopMs = stop;
        fadeInMs = fadeIn;
        fadeOutMs = fadeOut;
        state.applyFadeSettings();
    }

    public synchronized boolean isPlaying() {
        return state.canPause();
    }

    public synchronized void stop() {
        state.stop();
    }
}

/*
 * Runs the audio edit screen: onCreate accepts a launch only when a one-time preference flag is
 * set, reads the source from the intent extras, and builds an EditController (the UI side) and an
 * EnhanceController (the playback side) that share a player, playhead updater, mipmap loader and
 * result waiter. The activity then registers itself as the shared USB controller's listeners and,
 * on resume, as a headset monitor listener, and turns those callbacks into pause, resume and reset
 * calls on the two controllers. onDestroy undoes each registration and tears the controllers down.
 * onActivityResult wakes a thread that is blocked on the UriPostProcessor.
 */
package com.galrera.motiv.edit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.host.AudioHost;
import app.motiv.callbacks.MediaPlaybackBase;
import com.galrera.motiv.HeadsetMonitor;
import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.R;
import com.galrera.motiv.UsbController;
import com.galrera.motiv.edit.view.EditUiView;
import app.core.MediaStoreUtils;
import dsp.AppServices;
import app.editor.EditController;
import app.editor.PlaybackControls;
import app.editor.PlayerCallbacks;
import app.editor.RefreshTimelineTask;
import app.postprocess.AudioExporter;
import app.postprocess.EnhanceController;
import app.postprocess.PlaybackEngine;
import app.postprocess.Player;
import app.postprocess.PlayerControl;
import app.postprocess.UriPostProcessor;
import prefs.PreferenceHelper;
import app.waveform.MipMapLoader;
import app.waveform.PlayheadUpdater;

public class EditActivity extends MediaPlaybackBase
        implements UsbController.ConnectionListener,
        UsbController.DeviceStateListener,
        UsbController.PlaybackControls,
        HeadsetMonitor.MicChangeListener {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Guards the locale receiver so it is registered at most once and unregistered only when
     * registered, since Android throws IllegalArgumentException when unregistering a receiver it
     * does not hold.
     */
    public boolean receiverRegistered = false;
    /**
     * Set by onPlay and cleared by onNext; onNext re-enables the loop panel and resumes playback
     * only when onPlay ran first.
     */
    public boolean pausedForEdit = false;

    /**
     * Always an EditController when set; the methods below cast it back, and it stays null when
     * onCreate returns early.
     */
    public PlayerCallbacks editView;
    /**
     * Holds the EnhanceController built in onCreate; onCreate casts it back to that type when
     * wiring the playhead updater.
     */
    public PlayerControl editController;
    /**
     * Holds a UriPostProcessor, which onActivityResult casts to and notifies.
     */
    public AudioExporter resultWaiter;
    public MediaStoreUtils screenHelper;
    public HeadsetMonitor activityTracker;

    /**
     * Tablet state recorded at creation, so onRestart can tell whether it changed while the
     * activity was stopped.
     */
    public boolean tabletMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);

        // The launch flag is consumed once; without it the activity closes
        if (PreferenceHelper.getPreferences(this).getBoolean("prefsLaunchedByMyRecording",
                false)) {
            // Clearing the flag means a later launch that does not set it again finishes
            // immediately.
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(this).edit();
            editor.putBoolean("prefsLaunchedByMyRecording", false);
            editor.apply();
        } else {
            // Returning right after finish() skips all setup, so onDestroy later sees null
            // controllers and an unregistered receiver, and its checks skip those steps.
            finish();
            return;
        }

        // Read the source file from the intent extras
        if (getIntent().getExtras() == null) {
            // Without extras the activity stays open with editView and editController null;
            // onBackPressed and onDestroy check for that.
            return;
        }
        String path = getIntent().getExtras().getString("path");
        Uri sourceUri = null;

        if (getIntent().getExtras().getString("uri") != null) {

            sourceUri = Uri.parse(getIntent().getExtras().getString("uri"));
        }

        String originalFileName = getIntent().getExtras().getString("filename");

        LinearLayout layout = findViewById(R.id.editUIBridge);

        // A file path wins over a URI: the URI and file name are used only when "path" is absent,
        // and the URI may itself be null if no "uri" extra was given.
        if (path == null) {
            editView = new EditController(this, layout, sourceUri, originalFileName);
        } else {
            editView = new EditController(this, layout, path);
        }

        MipMapLoader mipMapLoader = new MipMapLoader(this);
        resultWaiter = new UriPostProcessor(this);

        AppServices services = ((MotivApplication) MotivApplication.appContext).deviceBridge;
        AudioHost host = new AudioHost(services);
        getApplicationContext();
        PlaybackEngine player = new PlaybackEngine(host);
        PlayheadUpdater playheadUpdater = new PlayheadUpdater();

        // The same EnhanceController becomes editController and, further down, the playhead
        // updater's listener, so position updates and user actions reach one object.
        EnhanceController enhanceController = new EnhanceController(editView, mipMapLoader, player,
                playheadUpdater, resultWaiter);
        editController = enhanceController;

        // Must match the EditController choice above: URI sources go through openSource, while
        // path sources are imported directly, recorded as overridePath and unlocked for playback.
        if (path == null) {
            enhanceController.openSource(sourceUri, originalFileName);
        } else {
            enhanceController.state.importFromPath(path);
            enhanceController.overridePath = path;
            enhanceController.playbackLocked = false;
        }

        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

            this.registerReceiver(this.localeReceiver, intentFilter);

            receiverRegistered = true;
        }

        screenHelper = new MediaStoreUtils();

        // The shared controller holds one listener of each kind, so this activity replaces any
        // earlier ones. All three are cleared in onDestroy.
        UsbController controller = app.controller;
        controller.connectionListener = this;
        controller.listener = this;
        controller.playbackControls = this;
        playheadUpdater.listener = (EnhanceController) editController;

        // May be null; onResume and onDestroy check before using it.
        activityTracker = HeadsetMonitor.instance;

        tabletMode = MediaStoreUtils.isTablet(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // A restart after a change of tablet mode posts a timeline refresh on the UI thread; if
        // the mode is unchanged, nothing is redrawn.
        boolean isTablet = MediaStoreUtils.isTablet(this);
        if (isTablet != tabletMode) {
            tabletMode = isTablet;

            if (editView != null) {
                EditController controller = (EditController) editView;
                controller.activity.runOnUiThread(new RefreshTimelineTask(controller));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // In multi-window mode the window flags are left alone. Because the mask is
        // FLAG_FULLSCREEN, only that bit changes: landscape sets it, and the portrait branch
        // clears it, since FLAG_FORCE_NOT_FULLSCREEN lies outside the mask. Other orientations
        // change nothing.
        if (!MediaStoreUtils.isMultiWindow(this)) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    break;
            }
        }

        // add this activity as listener for mic change events
        if (activityTracker != null) {
            activityTracker.listeners.add(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onReleased resets editController if it exists, so playback state is cleared before the
        // views are reset.
        EditSession.editing = false;
        onReleased();

        // Resets the view's analysis progress to 0, marks enhancement as bypassed and drops the
        // waveform mipmap.
        if (editView != null) {
            EditUiView view = ((EditController) editView).view;
            view.analyzeProgressBar.setProgress(0);
            view.enhanceBypassed = true;
            view.waveform.mipMap = null;
        }

        // The connection listener is always cleared, but the other two only if they still point
        // here, so a newer activity that replaced them keeps its listeners.
        app.controller.connectionListener = null;
        if (app.controller.listener == this) {
            app.controller.listener = null;
        }
        if (app.controller.playbackControls == this) {
            app.controller.playbackControls = null;
        }

        if (receiverRegistered) {
            unregisterReceiver(this.localeReceiver);
            receiverRegistered = false;
        }

        // remove this activity as listener for mic change events
        if (activityTracker != null) {
            if (activityTracker.listeners.contains(this)) {
                activityTracker.listeners.remove(this);
            }
        }
        // The controller is destroyed last, after every listener that could call into it has been
        // removed.
        if (editController != null) {
            editController.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // With no editor set up, back uses the default behaviour; otherwise the action bar
        // controller decides what back does.
        if (editView == null) {
            super.onBackPressed();
            return;
        }
        ((EditController) editView).view.actionBarController.handleBack();
    }

    @Override
    public void onPlay() {
        // Disables the loop panel's play, reset and repeat buttons while playback is toggled and
        // reset; onNext turns them back on only if this flag is still set.
        pausedForEdit = true;

        PlaybackControls panel = ((EditController) editView).view.loopPanel;
        panel.playButton.setEnabled(false);
        panel.resetButton.setEnabled(false);
        panel.repeatButton.setEnabled(false);
        ((EditController) editView).togglePlayback();
        onReleased();
    }

    @Override
    public void onPause2() {
        ((EditController) editView).togglePlayback();
    }

    @Override
    public void onConnected() {
        // A USB connection suspends playback; onNext later restores it.
        editController.suspendPlayback();
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onConnectionChanged(boolean dialogShown, boolean b) {
        // Shows the tip dialog only when a dialog is shown and the second flag is true; when no
        // dialog is shown the helper is reset; a shown dialog with a false flag does nothing.
        if(dialogShown){
            if (b) {
                this.screenHelper.showTipDialog(this);
            }
        }else{
            this.screenHelper.reset();
        }
    }

    @Override
    public void onError() {

    }

    @Override
    public void onNext() {
        // Reverses onPlay only when onPlay ran since the last onNext: buttons re-enabled, playback
        // restored, then toggled. The flag is cleared in every case.
        if (pausedForEdit) {
            PlaybackControls panel = ((EditController) editView).view.loopPanel;
            panel.playButton.setEnabled(true);
            panel.resetButton.setEnabled(true);
            panel.repeatButton.setEnabled(true);
            editController.restorePlayback();
            ((EditController) editView).togglePlayback();
        }
        pausedForEdit = false;
    }

    @Override
    public void onStop2() {
        // Only acts while playing: playback is toggled off first, then the player is stopped.
        if (editController.isPlaying()) {
            ((EditController) editView).togglePlayback();

            ((EditController) editView).player.stop();
        }
    }

    @Override
    public void onStopped(){

    }

    @Override
    public void onReleased(){
        if(editController != null) {
            editController.reset();
        }
    }

    @Override
    public void onPrepared(){

    }

    @Override
    public boolean canRecord() {
        // Recording is allowed only while the editor is playing.
        return editController.isPlaying();
    }

    @Override
    public boolean isPlaying() {
        Player.PlayerState playerState = editController.getPlayerState();

        // The inherited recording flag counts as playing. Only INITIALIZED, IDLE and READY count
        // as idle; any other state, a null one included, falls to the last branch and counts as
        // playing.
        if (recording) {
            return true;
        } else if (playerState == Player.PlayerState.INITIALIZED
                || playerState == Player.PlayerState.IDLE
                || playerState == Player.PlayerState.READY) {
            return false;
        } else {
            return true; // One of the playing states
        }
    }

    @Override
    public void onBuiltInMic() {
        // Switching to the built-in mic pauses playback; switching to an external mic does
        // nothing.
        editController.pausePlayback();
    }

    @Override
    public void onExternalMic() {

    }

    @Override
    public void onDeviceNameChanged(String name) {

    }

    /**
     * Casts editView without a null check; it is registered only after editView has been set in
     * onCreate.
     */
    public final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Close the options menu and its submenu after a locale change
            EditUiView view = ((EditController) editView).view;
            view.toolbar.getMenu().close();
            view.toolbar.getMenu().findItem(R.id.action_saveAsNewFormat).getSubMenu().close();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // notify must run while holding the processor's monitor, or it throws
        // IllegalMonitorStateException. replaceConfirmed is set only for RESULT_OK before one waiting
        // thread is woken.
        if (requestCode == 2005) {
            // The processor gets this activity before the waiting thread is woken, so that thread
            // can use it once it resumes.
            UriPostProcessor processor = (UriPostProcessor) resultWaiter;
            processor.mActivity = this;
            synchronized (processor) {
                if (resultCode == Activity.RESULT_OK) {
                    processor.replaceConfirmed = true;
                }
                processor.notify();
            }
        }
    }
}

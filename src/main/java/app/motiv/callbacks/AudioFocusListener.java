/*
 * Maps audio focus changes reported by AudioManager onto the shared app state and playback
 * controls of the MediaPlaybackBase it was built with. Each focus code sets the recordingStarted
 * and usbConnected flags on that activity's app. Where a PlaybackControls object is present, it
 * also calls one of its methods: onStop2 on permanent loss, onPlay on transient loss when
 * canRecord is true, and onNext on regain. Ducking only clears recordingStarted.
 */
package app.motiv.callbacks;

import android.media.AudioManager;

import com.galrera.motiv.UsbController;

/**
 * Listens for focus change events from the Audio Service and reacts appropriately.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final MediaPlaybackBase playback;

    /**
     * playback supplies both the shared app state and releaseAudioFocus; MediaPlaybackBase passes
     * itself.
     */
    public AudioFocusListener(MediaPlaybackBase playback) {
        this.playback = playback;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Permanent loss: releaseAudioFocus abandons the request only while usbConnected is false,
        // so a true value left by a transient loss is cleared first.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            playback.app.recordingStarted = true;

            // The controls object is read again from the controller in each branch and may be
            // null, in which case the call is skipped.
            UsbController.PlaybackControls control = playback.app.controller.playbackControls;
            if (control != null) {
                control.onStop2();
            }

            playback.app.usbConnected = false;
            playback.releaseAudioFocus();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // The true value set here stops releaseAudioFocus from abandoning the request until a
            // later permanent loss or gain clears it.
            playback.app.usbConnected = true;
            playback.app.recordingStarted = false;

            UsbController.PlaybackControls control = playback.app.controller.playbackControls;
            if ((control != null && control.canRecord())) {
                UsbController.PlaybackControls control1 = playback.app.controller.playbackControls;
                if (control1 != null) {
                    control1.onPlay();
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            playback.app.usbConnected = false;
            playback.app.recordingStarted = false;

            UsbController.PlaybackControls control = playback.app.controller.playbackControls;
            if (control != null) {
                control.onNext();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            playback.app.recordingStarted = false;
        }
    }
}

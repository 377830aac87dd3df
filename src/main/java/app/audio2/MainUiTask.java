/*
 * Runnable that performs one of three UI actions, chosen by mode. Mode 0 shows a saving-artwork
 * progress dialog. Mode 1 dismisses that dialog and refreshes the album art. Any other value
 * re-enables the gain controls. Each case casts target, so its type has to match the mode: a
 * RecordingFragment for 0 and 1, and a MotivActivity.DeviceListener otherwise.
 */
package app.audio2;

import android.app.ProgressDialog;

import app.recording.MicGainFragment;

import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;

public final class MainUiTask implements Runnable {

    public final int mode;
    public final Object target;

    public MainUiTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RecordingFragment fragment = (RecordingFragment) target;
                // The dialog is stored on the fragment so that a later mode 1 task can find it and
                // dismiss it.
                fragment.loadingDialog = new ProgressDialog(fragment.context);
                ProgressDialog loadingDialog = fragment.loadingDialog;
                loadingDialog.setMessage(fragment.appResources.getString(R.string.txt_saving_artwork_label));
                loadingDialog.show();
                break;

            case 1:
                fragment = (RecordingFragment) target;
                // dismiss any dialogs from running task
                ProgressDialog progressDialog = fragment.loadingDialog;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // Clearing the field means a second mode 1 run skips the dismiss step.
                    fragment.loadingDialog = null;
                }
                // updateAlbumArt runs while holding progressLock, so it cannot overlap other code
                // that synchronizes on the same lock.
                synchronized (fragment.progressLock) {
                    fragment.updateAlbumArt();
                }
                break;

            default:
                MotivActivity activity = ((MotivActivity.DeviceListener) target).activity;

                MicGainFragment gainFragment;

                // Each of the two gain fragments is checked on its own, since either one can be
                // null while the other exists.
                gainFragment = activity.recordFragment.playbackFragment.gainFragment;
                if (gainFragment != null) {
                    gainFragment.setGainControlEnabled(true);
                }

                gainFragment = activity.recordFragment.advSettingsFragment.gainFragment;
                if (gainFragment != null) {
                    gainFragment.setGainControlEnabled(true);
                }

                break;
        }
    }
}

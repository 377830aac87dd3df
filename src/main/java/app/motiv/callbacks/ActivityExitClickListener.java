/*
 * Handles two exit clicks on the main activity. Kind 0 closes the permission dialog and finishes
 * the activity. Any other kind takes the recordings list out of normal mode.
 */
package app.motiv.callbacks;

import android.view.View;

import app.audio2.RecordingFragment;
import app.main.MainTabsFragment;
import com.galrera.motiv.MotivActivity;

public final class ActivityExitClickListener implements View.OnClickListener {
    public final int kind;
    public final MotivActivity activity;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.permissionDialog.dismiss();
                this.activity.finish();
                return;
            default:
                MainTabsFragment tabFragment = this.activity.recordFragment;
                RecordingFragment recordingFragment = tabFragment.myRecordingsFragment;
                RecordingFragment.NormalListMode listMode = recordingFragment.new NormalListMode(null);
                // The new mode is installed as actionMode before exitNormalMode runs. Tab index 2
                // of the tab fragment is notified afterwards.
                recordingFragment.actionMode = listMode;
                listMode.exitNormalMode();
                tabFragment.notifyActivityTab(2);
                return;
        }
    }

    public ActivityExitClickListener(MotivActivity motivActivity, int kind) {
        this.kind = kind;
        this.activity = motivActivity;
    }
}

/*
 * Requests a recording stop or start on the main activity, then asks the playback fragment to show
 * its done state.
 */
package app.motiv.callbacks;

import android.view.View;

import app.main.MainTabsFragment;
import com.galrera.motiv.MotivActivity;
import checks.CollectionChecks;

public final class ToggleClickListener implements View.OnClickListener {
    public final MotivActivity activity;

    @Override
    public final void onClick(View view) {
        // Any pending snackbar is cancelled on every click.
        this.activity.pendingSnackbar = false;
        // Sets the stop flag when CollectionChecks.isActive() is true and the start flag
        // otherwise. Neither flag is cleared here.
        if (CollectionChecks.isActive()) {
            this.activity.hasPendingStop = true;
        } else {
            this.activity.hasPendingStart = true;
        }
        MainTabsFragment tabFragment = this.activity.recordFragment;
        boolean isOpen = this.activity.touchExplorationEnabled;
        tabFragment.playbackFragment.showRecordDone(isOpen, true);
    }

    public ToggleClickListener(MotivActivity activity) {
        this.activity = activity;
    }
}

/*
 * Sets the four labels of the monitor mix fragment (title, mic, balance and playback) from current
 * string resources.
 */
package h3;

import android.app.Activity;

import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.MonitorMixFragment;

public class RefreshMonitorLabelsRunnable implements Runnable {

    public final MonitorMixFragment owner;

    public RefreshMonitorLabelsRunnable(MonitorMixFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The strings come from the fragment's activity, so while the fragment is detached and
        // getActivity returns null nothing is updated; each label is also skipped when its view is
        // null.
        final Activity activity = owner.getActivity();
        if (activity != null) {
            if (owner.titleText != null) {
                owner.titleText.setText(activity.getResources().getString(R.string.txt_direct_monitoring));
            }

            if (owner.micLabelText != null) {
                owner.micLabelText.setText(activity.getResources().getString(R.string.txt_monitor_mic_label));
            }

            if (owner.balanceLabel != null) {
                owner.balanceLabel.setText(activity.getResources().getString(R.string.txt_monitor_balance_label));
            }

            if (owner.playbackLabel != null) {
                owner.playbackLabel.setText(activity.getResources().getString(R.string.txt_monitor_playback_label));
            }
        }
    }
}

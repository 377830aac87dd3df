package app.motiv.callbacks;

import android.view.View;

import com.galrera.motiv.MotivActivity;

/**
 * Provides a Runnable used to set the text for and optionally make visible the MotivActivity's
 * Toolbar.
 */
public final class TitleVisibilityUpdater implements Runnable {
    public final MotivActivity activity;
    public final String title;
    public final boolean visible;

    public TitleVisibilityUpdater(MotivActivity activity, String title, boolean visible) {
        this.activity = activity;
        this.title = title;
        this.visible = visible;
    }

    @Override
    public final void run() {
        // The title is set even when the toolbar is hidden, so it is already correct when the
        // toolbar is shown again.
        activity.toolbar.setTitle(title);
        if (visible) {
            activity.toolbar.setVisibility(View.VISIBLE);
        } else {
            activity.toolbar.setVisibility(View.GONE);
        }
    }
}

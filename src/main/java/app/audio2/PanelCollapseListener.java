/*
 * A click on the view this listener is attached to collapses the fragment's sliding-up panel,
 * whatever state the panel is in.
 */
package app.audio2;

import android.view.View;

import com.galrera.motiv.playback.slidinguppanelview.SlidingUpPanelLayout;

public class PanelCollapseListener implements View.OnClickListener {
    public final RecordingFragment fragment;

    public PanelCollapseListener(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
}

package app.recording;

import android.view.View;

/**
 * Calls {@code setAccessibilityHidden(false)} on the host when clicked.
 */
class StopClickListener implements View.OnClickListener {
    private final RecordingFragment host;

    StopClickListener(RecordingFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        host.setAccessibilityHidden(false);
    }
}

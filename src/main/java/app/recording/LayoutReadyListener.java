package app.recording;

import android.view.ViewTreeObserver;

/**
 * Runs {@code applyLayout()} once the root view has been laid out.
 */
class LayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final RecordingFragment host;

    LayoutReadyListener(RecordingFragment host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        host.rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        host.applyLayout();
    }
}

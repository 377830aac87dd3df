/*
 * Closes the host's bottom sheet on click, but only when the sheet exists and is currently
 * showing; otherwise the click has no effect.
 */
package app.recording;

import android.view.View;

/**
 * Dismisses the mic-gain bottom sheet.
 */
class DismissClickListener implements View.OnClickListener {
    private final RecordingFragment host;

    DismissClickListener(RecordingFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(View view) {
        if (host.bottomSheet != null && host.bottomSheet.isShowing()) {
            host.bottomSheet.dismiss();
        }
    }
}

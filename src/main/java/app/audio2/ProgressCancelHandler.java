/*
 * Handles the progress dialog's cancel by setting the converter's cancelled flag so the running
 * conversion can stop, then dismisses the dialog.
 */
package app.audio2;

import app.core.ProgressDialog2;

public class ProgressCancelHandler implements ProgressDialog2.CancelCallback {

    public final RecordingFragment fragment;

    public ProgressCancelHandler(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel() {
        fragment.converter.cancelled = true;
        RecordingFragment.dismissProgressDialog(fragment);
    }
}

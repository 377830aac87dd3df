/*
 * Ends a cancelled conversion batch on the UI thread: it marks the batch not running, clears the
 * pending queue and dismisses the progress dialog.
 */
package app.audio2;

public class ResetConversionRunnable implements Runnable {

    public final RecordingFragment fragment;

    public ResetConversionRunnable(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.conversionRunning = false;
        RecordingFragment.clearPendingConversion(fragment);
        RecordingFragment.dismissProgressDialog(fragment);
    }
}

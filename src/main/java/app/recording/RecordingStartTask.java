/*
 * Only forwards to the fragment's setupWhenReady(), so that call can be posted or scheduled like
 * any other Runnable.
 */
package app.recording;

/**
 * Runs {@code RecordingFragment.setupWhenReady()}.
 */
class RecordingStartTask implements Runnable {
    private final RecordingFragment fragment;

    RecordingStartTask(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.setupWhenReady();
    }
}

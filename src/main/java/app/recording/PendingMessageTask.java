package app.recording;

/**
 * Passes a device name to the mic-gain fragment, if one is present.
 */
class PendingMessageTask implements Runnable {
    private final RecordingFragment host;
    private final String message;

    PendingMessageTask(RecordingFragment host, String message) {
        this.host = host;
        this.message = message;
    }

    @Override
    public void run() {
        MicGainFragment gain = host.gainFragment;
        if (gain != null) {
            gain.refreshDeviceName(message);
        }
    }
}

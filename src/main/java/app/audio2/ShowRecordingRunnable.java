/*
 * Runnable that adds one recording to the fragment's list by calling addRecording with false as
 * the second argument.
 */
package app.audio2;

public class ShowRecordingRunnable implements Runnable {

    public final RecordingFragment owner;
    public final RecordingItem info;

    public ShowRecordingRunnable(RecordingFragment owner, RecordingItem info) {
        this.owner = owner;
        this.info = info;
    }

    @Override
    public void run() {
        owner.addRecording(info, false);
    }
}

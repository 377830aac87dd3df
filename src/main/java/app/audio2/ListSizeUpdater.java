/*
 * Passes the owning fragment's current number of recordings to
 * RecordingFragment.restorePlaybackSelection when run.
 */
package app.audio2;

public class ListSizeUpdater implements Runnable {
    public final RecordingFragment owner;

    public ListSizeUpdater(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        int itemCount = owner.recordings.size();
        RecordingFragment.restorePlaybackSelection(owner, itemCount);
    }
}

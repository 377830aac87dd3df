/*
 * Reads the owner's player duration and current position and passes both to its time labels and
 * progress display; with no player it does nothing.
 */
package app.audio2;

public class PlayerProgressUpdater implements Runnable {
    public final RecordingFragment owner;

    public PlayerProgressUpdater(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.audioPlayer != null) {
            int totalDuration = owner.audioPlayer.getDuration();
            int currentPosition = owner.audioPlayer.getCurrentPosition();
            owner.updateTimeLabels(totalDuration, currentPosition);
            owner.updateProgress(totalDuration, currentPosition);
        }
    }
}

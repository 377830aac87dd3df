package meter;

import android.view.Choreographer;

import app.recording.RecordingSessionFragment;

/**
 * Samples the live peak levels at the display's vsync. It is just a clock: each frame it asks the
 * source for the latest available peak levels and forwards them to the listener.
 */
public class MeterPoller {

  /** Receives the peak levels read on each frame. */
  public interface LevelListener {
    void onLevels(int channels, float[] levels);
  }

  public final LevelListener listener;
  public LevelSource source;
  public FrameLoop frameLoop;

  public MeterPoller(LevelListener listener) {
    this.listener = listener;
  }

  public void start() {
    // Calling start again while a loop exists posts nothing, so only one loop runs.
    if (frameLoop == null) {
      frameLoop = new FrameLoop();
      Choreographer.getInstance().postFrameCallback(frameLoop);
    }
  }

  public class FrameLoop implements Choreographer.FrameCallback {
    /**
     * Reused every frame. The listener gets the same array each time and may overwrite it, as
     * MeterFragment does.
     */
    public final float[] levels = new float[10];

    @Override
    public void doFrame(long frameTimeNanos) {
      if (source != null) {
        // The source must be a RecordingSessionFragment, or the cast throws.
        int channels = ((RecordingSessionFragment) source).readPeakLevels(levels, 0);
        if (listener != null) {
          listener.onLevels(channels, levels);
        }
      }
      // Re-posts itself every frame, so polling continues even while source is null.
      Choreographer.getInstance().postFrameCallback(this);
    }
  }
}

/*
 * The interrupt flag and the listener are read when run executes, not when the runnable is built.
 * A load thread that is interrupted, or left without a listener, by then delivers nothing.
 */
package waveform2;

import waveformdata.WaveformData;

// Hands the loaded waveform to the thread's listener unless the thread was interrupted.
public final class WaveformRunnable implements Runnable {
   public final ThreadedWaveformLoader.LoadThread owner;
   public final WaveformData waveformData;

   public WaveformRunnable(ThreadedWaveformLoader.LoadThread owner, WaveformData waveformData) {
      this.owner = owner;
      this.waveformData = waveformData;
   }

   @Override
   public final void run() {
      WaveformLoader.LoadCallback callback = null;
      if (!this.owner.isInterrupted()) {
         callback = this.owner.getListener();
         if (callback != null) {
            callback.onLoaded(this.waveformData);
         }
      }
   }
}

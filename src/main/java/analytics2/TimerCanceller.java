/*
 * Holds a request's timer and cancels it on demand.
 */
package analytics2;

import java.util.Timer;

public final class TimerCanceller {
   public Timer timer;
   public BaseRequest request;

   public TimerCanceller(BaseRequest request) {
      this.request = request;
   }

   /**
    * Because the method is synchronized and clears the field, cancelling twice or with no timer
    * does nothing.
    */
   public final synchronized void cancelTimer() {
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

   }
}

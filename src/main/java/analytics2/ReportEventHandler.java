/*
 * Maps an action message's type to a frame for the reporter's frame sink. Type 1 sends a state
 * frame with flag false, type 2 the same frame with flag true, and type 3 a reset data frame.
 * Other types send nothing, and if no sink is registered the frame is dropped.
 */
package analytics2;

public final class ReportEventHandler implements Callback {
   @Override
   public final void accept(Object payload) {
      // The cast is unchecked, so a payload that is not an ActionMessage throws
      // ClassCastException, and a null payload throws NullPointerException.
      int type = ((ActionMessage) payload).type;
      if (type != 1) {
         if (type != 2) {
            if (type == 3) {
               ServiceLocator serviceLocator = ServiceLocator.getInstance();
               DataFrame frame = new DataFrame(new ResetPayload(), 0);
               FrameSink sink = serviceLocator.registry.reporter.frameSink;
               if (sink != null) {
                  sink.post(frame);
               }
            }
         } else {
            ServiceLocator serviceLocator = ServiceLocator.getInstance();
            StateFrame frame = new StateFrame(new FlagPayload(true), 3);
            FrameSink sink = serviceLocator.registry.reporter.frameSink;
            if (sink != null) {
               sink.post(frame);
            }
         }
      } else {
         ServiceLocator serviceLocator = ServiceLocator.getInstance();
         StateFrame frame = new StateFrame(new FlagPayload(false), 3);
         FrameSink sink = serviceLocator.registry.reporter.frameSink;
         if (sink != null) {
            sink.post(frame);
         }
      }

   }
}

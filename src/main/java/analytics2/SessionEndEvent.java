/*
 * Deferred event that, when executed, records a session end for the given tracker and activity
 * state and passes on the notify flag.
 */
package analytics2;

public final class SessionEndEvent extends BaseEvent {
   public final SessionTracker session;
   public final ActivityState state;
   public final boolean notify;

   public SessionEndEvent(SessionTracker session, ActivityState state, boolean notify) {
      this.session = session;
      this.state = state;
      this.notify = notify;
   }

   @Override
   public final void execute() {
      this.state.name();
      SessionTracker.record(this.session, this.state, SessionState.SESSION_END, this.notify);
   }
}

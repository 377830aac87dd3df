/*
 * Holds completion listeners in arrival order and hands a task to each in turn. Each listener is
 * removed before it is called, so every add leads to at most one call. The dispatching flag makes
 * a second dispatch return at once while a drain runs, and listeners added during a drain are
 * called by that same drain.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

public final class ListenerQueue {
  public final Object lock = new Object();
  public Queue listeners;
  public boolean dispatching;

  public final void add(OnCompleteListener listener) {
    synchronized(this.lock) {
      if (this.listeners == null) {
        this.listeners = new ArrayDeque();
      }

      this.listeners.add(listener);
    }
  }

  public final void dispatch(Task task) {
    synchronized(this.lock) {
      // With no queue yet there is nothing to call.
      if (this.listeners == null || this.dispatching) {
        return;
      }
      this.dispatching = true;
    }
    while(true) {
      OnCompleteListener listener;
      synchronized(this.lock) {
        listener = (OnCompleteListener) this.listeners.poll();
        if (listener == null) {
          this.dispatching = false;
          return;
        }
      }
      // The listener runs outside the lock, so it can add further listeners without blocking.
      listener.onComplete(task);
    }
  }
}

/*
 * Reacts only to failed tasks by posting a FailureNotifier, carrying this listener and the task,
 * to the executor; successful tasks are ignored.
 */
package app.tasks;

import java.util.concurrent.Executor;

import app.oblanex.FailureNotifier;

public final class FailureForwardingListener implements OnCompleteListener {
  public final Executor executor;
  public final Object lock = new Object();
  public final OnFailureListener listener;

  public FailureForwardingListener(Executor executor, OnFailureListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void onComplete(final Task task) {
    if (!task.isSuccessful()) {
      // The null check holds the lock, but the executor call runs after it is released, so posting
      // never happens with the lock held.
      synchronized(lock) {
        if (listener == null) {
          return;
        }
      }
      executor.execute(new FailureNotifier(FailureForwardingListener.this, task));
    }
  }
}

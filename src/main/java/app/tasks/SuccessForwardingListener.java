/*
 * Forwards a completed task to a listener by posting a CompletionNotifier to the given executor.
 * The constructor used sets kind: 0 with an OnSuccessListener receives every completed task,
 * whatever its outcome, while 1 with a ResultListener receives only results of successful tasks.
 * The listener is checked under the lock before posting and again when the notifier runs.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class SuccessForwardingListener implements OnCompleteListener {
  public final int kind;
  public final Executor executor;
  public final Object lock = new Object();
  public final Object listener;

  public SuccessForwardingListener(Executor executor, OnSuccessListener listener) {
    this.kind = 0;
    this.executor = executor;
    this.listener = listener;
  }

  public SuccessForwardingListener(Executor executor, ResultListener listener) {
    this.kind = 1;
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void onComplete(Task task) {
    switch (this.kind) {
      case 0:
        synchronized (lock) {
          if (this.listener == null) {
            return;
          }
        }
        executor.execute(new CompletionNotifier(SuccessForwardingListener.this, task, 0));
        break;
      default:
        // Only successful tasks deliver their result
        if (task.isSuccessful()) {
          synchronized(lock) {
            if (this.listener == null) {
              return;
            }
          }
          executor.execute(new CompletionNotifier(SuccessForwardingListener.this, task, 1));
        }
        break;
    }
  }
}

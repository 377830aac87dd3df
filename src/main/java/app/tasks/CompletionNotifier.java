/*
 * Runs on a SuccessForwardingListener's executor and calls that listener's callback with the task.
 * Kind 0 passes the task itself to onSuccess; any other kind passes task.getResult() to onResult.
 * The listener is checked again under the target's lock at run time.
 */
package app.tasks;

/**
 * Delivers a task to the listener held by a {@link SuccessForwardingListener}.
 */
public final class CompletionNotifier implements Runnable {
  public final int kind;
  public final Object target;
  public final Task task;

  public CompletionNotifier(Object target, Task task, int kind) {
    this.kind = kind;
    this.target = target;
    this.task = task;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        synchronized(((SuccessForwardingListener) this.target).lock) {
          if (((SuccessForwardingListener) this.target).listener != null) {
            ((OnSuccessListener)((SuccessForwardingListener) this.target).listener).onSuccess(this.task);
          }
          break;
        }
      // getResult throws ExecutionFailureException for a failed task, so this branch relies on
      // SuccessForwardingListener posting only successful tasks for kind 1.
      default:
        synchronized(((SuccessForwardingListener) this.target).lock) {
          if (((SuccessForwardingListener) this.target).listener != null) {
            ((ResultListener)((SuccessForwardingListener) this.target).listener).onResult(task.getResult());
          }
          break;
        }
    }
  }

}

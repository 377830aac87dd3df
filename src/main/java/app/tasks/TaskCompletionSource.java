/*
 * Completes its Task from outside, like the Task setters but returning false instead of throwing
 * when the task is already complete.
 */
package app.tasks;

public final class TaskCompletionSource {
  public final Task task = new Task<>();

  public TaskCompletionSource() {
  }

  public final boolean setException(Exception exception) {
    Task localTask = this.task;
    synchronized(localTask.lock) {
      // Example: setResult("a") returns true; a later setException returns false and the task
      // keeps "a".
      if (localTask.complete) {
        return false;
      } else {
        localTask.complete = true;
        localTask.exception = exception;
      }
    }

    // Dispatch happens after the task's lock is released, as in Task's own setters.
    localTask.listeners.dispatch(localTask);
    return true;
  }

  public final boolean setResult(Object result) {
    Task localTask = this.task;
    synchronized(localTask.lock) {
      if (localTask.complete) {
        return false;
      } else {
        localTask.complete = true;
        localTask.result = result;
      }
    }

    localTask.listeners.dispatch(localTask);
    return true;
  }
}

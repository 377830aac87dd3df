package app.tasks;

/**
 * Thrown by {@link Task#getResult()} when the task failed; wraps the task's exception.
 */
public class ExecutionFailureException extends StatusException {
  public ExecutionFailureException(Throwable o) {
    super(o);
  }

  /**
   * A fixed status code of -100 marks a failure rethrown from a completed task.
   */
  @Override
  public final int getStatusCode() {
    return -100;
  }
}

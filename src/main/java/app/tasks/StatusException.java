package app.tasks;

/**
 * Exception indicating a failed {@link Task} with an associated status code.
 */
public abstract class StatusException extends RuntimeException {

  /**
   * Subclasses fix their code by overriding getStatusCode, as ExecutionFailureException does with
   * -100.
   */
  public StatusException(String message) {
    super(message);
  }

  public StatusException(Throwable cause) {
    super(cause);
  }

  // Returns the status code of this Exception.
  public abstract int getStatusCode();
}

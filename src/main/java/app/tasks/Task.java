/*
 * Holds the outcome of one operation, completed exactly once by setResult or setException, after
 * which the queued listeners receive the task. The lock guards complete, result and exception, and
 * listener dispatch always happens after it is released. Reads of the result throw until
 * completion.
 */
package app.tasks;

/**
 * Represents an asynchronous operation.
 */
public final class Task<ResultT> {
  public final Object lock = new Object();
  public final ListenerQueue listeners = new ListenerQueue();
  public boolean complete;
  public Object result;
  public Exception exception;

  public Task() {
  }

  public final Exception getException() {
    synchronized(this.lock) {
      return this.exception;
    }
  }

  public final ResultT getResult() {
    synchronized(lock) {
      if (complete) {
        Exception e = this.exception;
        if (e != null) {
          // A failure is rethrown wrapped, so callers check isSuccessful first or catch
          // ExecutionFailureException.
          throw new ExecutionFailureException(e);
        } else {
          return (ResultT) this.result;
        }
      } else {
        throw new IllegalStateException("Task is not yet complete");
      }
    }
  }

  public final boolean isSuccessful() {
    boolean isSuccess;
    synchronized(this.lock) {
      // False before completion; since success only means a null exception, setException(null)
      // leaves the task counted as successful with a null result.
      isSuccess = complete && (exception == null);
    }
    return isSuccess;
  }

  public final void setException(Exception exception) {
    synchronized(lock) {
      if (!complete) {
        complete = true;
        this.exception = exception;
      } else {
        // A second completion throws instead of overwriting the first outcome.
        throw new IllegalStateException("Task is already complete");
      }
    }
    listeners.dispatch(this);
  }

  public final void setResult(Object result) {
    synchronized(lock) {
      if (!complete) {
        complete = true;
        this.result = result;
      } else {
        throw new IllegalStateException("Task is already complete");
      }
    }
    listeners.dispatch(this);
  }

  /**
   * Drains listeners queued after completion; before completion it does nothing, and the setters
   * dispatch then.
   */
  public final void notifyIfComplete() {
    synchronized(this.lock) {
      if (!complete) {
        return;
      }
    }

    listeners.dispatch(this);
  }
}

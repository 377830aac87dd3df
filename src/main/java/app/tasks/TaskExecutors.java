package app.tasks;

import java.util.concurrent.Executor;

/**
 * Static access to common executors.
 */
public final class TaskExecutors {
  /** A general purpose Executor running on the main thread */
  public static final Executor mainThread;
  /** An executor that executes directly on the current thread. */
  public static final Executor direct;

  static {
    // Both executors are created once when the class loads and are shared by every caller.
    mainThread = new MainThreadExecutor();
    direct = new DirectExecutor();
  }
}

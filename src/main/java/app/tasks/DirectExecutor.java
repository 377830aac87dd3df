package app.tasks;

import java.util.concurrent.Executor;

/**
 * An executor that directly executes the runnable on the thread that calls {@link #execute(Runnable)}.
 */
public final class DirectExecutor implements Executor {

  @Override
  public final void execute(Runnable runnable) {
    // Runs synchronously; anything the runnable throws reaches the caller of execute.
    runnable.run();
  }
}

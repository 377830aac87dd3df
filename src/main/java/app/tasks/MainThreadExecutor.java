package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor that delegate the runnable to the main thread. The runnable will be executed async.
 */
public final class MainThreadExecutor implements Executor {

  /**
   * Bound to the main looper, so posted runnables run on the UI thread whichever thread calls
   * execute.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public MainThreadExecutor() {
  }

  @Override
  public final void execute(Runnable runnable) {
    mainHandler.post(runnable);
  }
}

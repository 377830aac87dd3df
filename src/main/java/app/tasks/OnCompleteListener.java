package app.tasks;

/**
 * Listener for a {@link Task} completion.
 */
public interface OnCompleteListener {
  /** Called when a {@link Task} has completed. */
  void onComplete(Task task);
}

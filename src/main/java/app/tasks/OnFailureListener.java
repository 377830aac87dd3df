package app.tasks;

/** Listener for a failed {@link Task}. */
public interface OnFailureListener {

  /** Called when a {@link Task} completes with failure. */
  void onFailure(Exception e);
}

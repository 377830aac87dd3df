package app.tasks;

/** Listener for the result of a successful {@link Task}. */
public interface ResultListener {

  /** Called with the result of the completed {@link Task}. */
  void onResult(Object result);
}

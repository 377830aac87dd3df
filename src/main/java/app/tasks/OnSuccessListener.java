package app.tasks;

/** Listener notified when a {@link Task} completes. */
public interface OnSuccessListener<ResultT> {

  /** Called with the completed {@link Task task}. */
  void onSuccess(Task task);
}

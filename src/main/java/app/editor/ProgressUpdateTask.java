/*
 * Runnable that sets the toolbar progress dialog to the percentage captured when the task was
 * created.
 */
package app.editor;

import com.galrera.motiv.edit.view.EditUiView;

// Updates the progress dialog with the given progress value
public class ProgressUpdateTask implements Runnable {
  public final EditController controller;
  public final int progress;

  public ProgressUpdateTask(EditController controller, int progress) {
    this.controller = controller;
    this.progress = progress;
  }

  @Override
  public void run() {
    EditUiView view = controller.view;
    view.actionBarController.progressDialog.setPercentProgress(progress);
  }
}

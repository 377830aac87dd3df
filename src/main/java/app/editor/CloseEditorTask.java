/*
 * Runnable that dismisses the editor view's loading dialog and then finishes the hosting activity,
 * reaching both through the controller's view.
 */
package app.editor;

import com.galrera.motiv.edit.view.EditUiView;

// Close the editor activity
public class CloseEditorTask implements Runnable {
  public final EditController controller;

  public CloseEditorTask(EditController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    EditUiView view = controller.view;

    view.loadingDialog.dismiss();

    // Close the activity
    view.activity.finish();
  }
}

/*
 * Runnable that turns off keep-screen-on through MediaStoreUtils and dismisses the toolbar
 * progress dialog, reached through the controller's edit view.
 */
package app.editor;

import app.core.MediaStoreUtils;

// Dismiss in progress dialog
public class DismissSaveDialogTask implements Runnable {
  public final EditController controller;

  public DismissSaveDialogTask(EditController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
      // This local controller hides the field and holds the view's EditToolbar, not the
      // EditController.
      EditToolbar controller = this.controller.view.actionBarController;
      MediaStoreUtils.setKeepScreenOn(controller.context, false);
      controller.progressDialog.dismiss();
  }
}

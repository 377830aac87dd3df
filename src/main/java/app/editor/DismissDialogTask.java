/*
 * Runnable that clears the keep-screen-on flag through MediaStoreUtils and dismisses the toolbar's
 * progress dialog, both reached through the controller's view.
 */
package app.editor;

import app.core.MediaStoreUtils;

// Dismiss in progress dialog
public class DismissDialogTask implements Runnable {
  public final EditController controller;

  public DismissDialogTask(EditController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
      // This local controller hides the field of the same name and is the view's EditToolbar, not
      // the EditController.
      EditToolbar controller = this.controller.view.actionBarController;
      MediaStoreUtils.setKeepScreenOn(controller.context, false);
      controller.progressDialog.dismiss();
  }
}

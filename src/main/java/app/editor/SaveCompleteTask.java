/*
 * On the save result, reports the loop panel's reset, play and repeat counts under "Trim". It then
 * turns off keep-screen-on, dismisses the progress dialog and shows a completion dialog. The
 * dialog message says the source was replaced when the output Uri equals the toolbar's source Uri,
 * and that a new file was made otherwise.
 */
package app.editor;

import android.net.Uri;

import analytics.consent.AnalyticsManager;
import app.core.DialogFactory;
import app.core.MediaStoreUtils;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;

// Reports the trim statistics and shows the save completion dialog
public class SaveCompleteTask implements Runnable {
  public final EditController controller;
  public final Uri outputUri;

  public SaveCompleteTask(EditController controller, Uri outputUri) {
    this.controller = controller;
    this.outputUri = outputUri;
  }

  @Override
  public void run() {
    EditUiView view = controller.view;

      AnalyticsManager.tracker.trackLevelUp(
      "Trim",
      view.loopPanel.resetCount,
      view.loopPanel.playCount,
      view.loopPanel.repeatCount);

    // This local controller hides the field and refers to the view's EditToolbar.
    EditToolbar controller = view.actionBarController;
    MediaStoreUtils.setKeepScreenOn(controller.context, false);
    controller.progressDialog.dismiss();
    String message;
    // sourceUri is assigned only by EditController's Uri constructor.
    if (controller.sourceUri.equals(outputUri)) {
      message = controller.context.getString(R.string.txt_edit_save_replaced_message);
    } else {
      message = controller.context.getString(R.string.txt_edit_save_new_file_message);
    }

    // Despite the name, the array holds the title, the message and the OK label, in that order.
    String[] buttonLabels =
            {controller.context.getString(R.string.txt_edit_save_complete_title),
                    message, controller.context.getString(R.string.txt_ok_button)};

    DialogFactory.showTwoButtonDialog(controller.context, buttonLabels,
            controller.dialogListener, DialogFactory.FileAction.BACK);
  }
}

/*
 * Handles one split progress step using current and total. On the last part, it records the
 * "Split" analytics counts, turns off keep-screen-on, dismisses the progress dialog and shows the
 * success dialog. Otherwise it advances the progress display. The message argument is not stored.
 */
package app.editor;

import analytics.consent.AnalyticsManager;
import app.core.DialogFactory;
import app.core.MediaStoreUtils;

import com.galrera.motiv.R;
import com.galrera.motiv.edit.view.EditUiView;

// Reports split progress and shows the completion dialog once all parts are done
public class SplitProgressTask implements Runnable {
  public final EditController controller;
  public final int current;
  public final int total;

  public SplitProgressTask(EditController controller, String message, int current, int total) {
    this.controller = controller;
    this.current = current;
    this.total = total;
  }

  @Override
  public void run() {
    EditUiView view = controller.view;

    // Analytics fire only once, on the step where current reaches total. A total of 0 with a
    // current of 0 also counts as done.
    if (current == total) {
        AnalyticsManager.tracker.trackLevelUp(
                "Split",
                view.loopPanel.resetCount,
                view.loopPanel.playCount,
                view.loopPanel.repeatCount);
    }

    EditToolbar controller = view.actionBarController;
    if (current == total) {
      MediaStoreUtils.setKeepScreenOn(controller.context, false);
      controller.progressDialog.dismiss();
      String message = controller.context.getString(R.string.txt_edit_split_success_message);

      String[] buttonLabels =
              {controller.context.getString(R.string.txt_edit_save_complete_title), message,
                      controller.context.getString(R.string.txt_ok_button)};

      DialogFactory.showTwoButtonDialog(controller.context, buttonLabels,
              controller.dialogListener, DialogFactory.FileAction.BACK);
    } else {
      // A percentage is shown only for ".wav" output. For example, current 3 and total 8 give
      // 3/8.0*100 = 37.5, which truncates to 37.
      if (controller.extension.equals(".wav")) {
        int progress = (int) (current / (double) total * 100);
        controller.progressDialog.setPercentProgress(progress);
      }
      // The count is one-based for the next part, so current 3 of 8 displays 4 of 8.
      controller.updateProgress(current + 1, total);
      controller.progressDialog.setCountText(current + 1, total);
    }
  }
}

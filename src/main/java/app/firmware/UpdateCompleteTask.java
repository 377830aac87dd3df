/*
 * Changes the progress dialog into the completion message. Progress is set to 100, the bar and
 * percent are hidden, and the title, message and button get their completed texts.
 */
package app.firmware;

import android.view.View;

import com.galrera.motiv.R;

public class UpdateCompleteTask implements Runnable
{
    public final FirmwareUpdater state;

    public UpdateCompleteTask(FirmwareUpdater parent)
    {
        this.state = parent;
    }

    @Override
    public void run() {
        // Make sure the manifestChecker is still valid
        if (this.state.manifestChecker != null)
        {
            this.state.manifestChecker.setPercentProgress(100);
            this.state.manifestChecker.progressBar.setVisibility(View.INVISIBLE);
            this.state.manifestChecker.percentView.setVisibility(View.INVISIBLE);
            this.state.manifestChecker.titleView.setText(this.state.context.getString(R.string.txt_firmware_update_complete_title));
            // The button, left blank when the dialog was created, now shows the OK label.
            this.state.manifestChecker.cancelButton.setText(this.state.context.getString(R.string.txt_ok_button));
            this.state.manifestChecker.setMessageText(this.state.context.getString(R.string.txt_firmware_up_to_date_message));
        }

    }
}

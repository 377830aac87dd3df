/*
 * Creates and shows the firmware update progress dialog once, with a bar that runs from 0 to 100
 * and cannot be cancelled. The later tasks update or dismiss this same dialog through the
 * updater's manifestChecker field.
 */
package app.firmware;

import com.galrera.motiv.R;

import app.core.ProgressDialog2;

public class ShowProgressDialogTask implements Runnable
{
	public final FirmwareUpdater state;

	public ShowProgressDialogTask(FirmwareUpdater parent)
	{
		this.state = parent;
	}

	@Override
	public void run()
	{
		// Create the manifestChecker if it hasn't been instantiated
		if (this.state.manifestChecker == null)
		{
			this.state.manifestChecker = new ProgressDialog2(this.state.context, true);
			this.state.manifestChecker.titleView.setText(this.state.context.getString(R.string.txt_firmware_update_title));
			this.state.manifestChecker.setMessageText(this.state.context.getString(R.string.txt_firmware_update_warning_message));
			// SetupDialogTask later makes the dialog cancelable and attaches the cancel handlers.
			this.state.manifestChecker.setCancelable(false);
			this.state.manifestChecker.cancelButton.setText("");
			this.state.manifestChecker.progressBar.setIndeterminate(false);
			this.state.manifestChecker.setCanceledOnTouchOutside(false);
			this.state.manifestChecker.setPercentProgress(0);
			this.state.manifestChecker.progressBar.setMax(100);
			this.state.manifestChecker.show();
		}

	}
}

/*
 * Changes the progress dialog into a failure message for the given UpdateError. Progress is reset
 * to 0, the bar and percent are hidden, and the button shows OK.
 */
package app.firmware;

import android.view.View;

import com.galrera.motiv.R;

public class UpdateFailedTask implements Runnable
{
	public final FirmwareUpdater state;
	public final FirmwareUpdater.UpdateError reason;

	public UpdateFailedTask(FirmwareUpdater parent, FirmwareUpdater.UpdateError reason)
	{
		this.state = parent;
		this.reason = reason;
	}

	@Override
	public void run()
	{

		// Make sure the manifestChecker is still valid
		if (this.state.manifestChecker != null)
		{
			this.state.manifestChecker.setPercentProgress(0);
			this.state.manifestChecker.titleView.setText(this.state.context.getString(R.string.txt_firmware_update_unsuccessful_title));
			this.state.manifestChecker.progressBar.setVisibility(View.INVISIBLE);
			this.state.manifestChecker.percentView.setVisibility(View.INVISIBLE);
			this.state.manifestChecker.cancelButton.setText(this.state.context.getString(R.string.txt_ok_button));
			// The error itself supplies the string resource id for the message, through
			// getUserMsgUd.
			this.state.manifestChecker.setMessageText(this.state.context.getString(this.reason.getUserMsgUd()));
		}

	}
}

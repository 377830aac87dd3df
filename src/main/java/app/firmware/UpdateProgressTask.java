/*
 * Sends one percent value to the progress dialog, if it still exists.
 */
package app.firmware;

import java.util.Objects;

public class UpdateProgressTask implements Runnable
{
	public final FirmwareUpdater state;
	public final int             progress;

	public UpdateProgressTask(FirmwareUpdater parent, int progress)
	{
		this.state = parent;
		this.progress = progress;
	}

	@Override
	public void run()
	{
		// Ensure the manifestChecker is still valid
		if (this.state.manifestChecker != null)
			this.state.manifestChecker.setPercentProgress(this.progress);

		// The observer is only null-checked here; none of its methods is called.
		if (this.state.uiCallback != null)
		{
			UpdateCallbacks.UpdateObserver observer = this.state.uiCallback;
			Objects.requireNonNull(observer);
		}

	}
}

/*
 * Closes the updater's progress dialog if it is showing and clears the field, so the other dialog
 * tasks skip it afterwards.
 */
package app.firmware;

public class DismissDialogTask implements Runnable
{
	public final FirmwareUpdater state;

	public DismissDialogTask(FirmwareUpdater parent)
	{
		this.state = parent;
	}

	@Override
	public void run()
	{
		if (this.state.manifestChecker != null && this.state.manifestChecker.isShowing())
			this.state.manifestChecker.dismiss();

		this.state.manifestChecker = null;
	}
}

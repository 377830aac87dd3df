package app.firmware;

import app.core.CancelClickListener;

public class SetupDialogTask implements Runnable
{
	public final FirmwareUpdater state;

	public SetupDialogTask(FirmwareUpdater parent)
	{
		this.state = parent;
	}

	@Override
    public void run()
    {
        // Ensure the manifestChecker is still valid
        if (this.state.manifestChecker != null)
        {
            // ServerListener is an inner class, so it is bound to this FirmwareUpdater. From here
            // on, the back key and outside touches also cancel the dialog.
            this.state.manifestChecker.cancelCallback = this.state.new ServerListener();
            this.state.manifestChecker.cancelButton.setOnClickListener(new CancelClickListener(this.state.manifestChecker));
            this.state.manifestChecker.setCancelable(true);
            this.state.manifestChecker.setCanceledOnTouchOutside(true);
        }
    }
}

package app.firmware;

import com.galrera.motiv.MotivActivity;

import app.core.MediaStoreUtils;

public class CancelUpdateTask implements Runnable
{
	public final FirmwareUpdater state;

	public CancelUpdateTask(FirmwareUpdater parent)
	{
		this.state = parent;
	}

	@Override
	public void run()
	{
		if (this.state.uiCallback != null)
		{
			UpdateCallbacks.UpdateObserver observer = this.state.uiCallback;
			// uiCallback must be a FirmwareObserver. Any other UpdateObserver throws
			// ClassCastException here.
			MotivActivity.FirmwareHandler.FirmwareObserver firmwareObserver = (MotivActivity.FirmwareHandler.FirmwareObserver) observer;
			// Reach the owning activity through the observer's enclosing instances
			firmwareObserver.this$1.this$0.setFirmwareUpdating(false);
			// The activity flag and the stored flag are both reset to false together.
			MediaStoreUtils.storeFirmwareUpdating(firmwareObserver.this$1.this$0.getApplicationContext(), false);
		}
	}
}

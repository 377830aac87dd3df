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
			// uiCallback must be the activity's UpdateCallback. Any other UpdateObserver throws
			// ClassCastException here.
			MotivActivity.FirmwareUpdater.UpdateCallback firmwareObserver = (MotivActivity.FirmwareUpdater.UpdateCallback) observer;
			// The owning activity is the context the updater was created with
			MotivActivity activity = (MotivActivity) this.state.context;
			activity.setKeepAwake(false);
			// The screen flag and the stored flag are both reset to false together.
			MediaStoreUtils.storeFirmwareUpdating(activity.getApplicationContext(), false);
		}
	}
}

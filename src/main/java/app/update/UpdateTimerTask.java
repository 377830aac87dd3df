/*
 * A Timer task that starts one asynchronous check on its owning UpdateMonitor when it fires.
 */
package app.update;

import java.util.TimerTask;

public class UpdateTimerTask extends TimerTask
{
	public final UpdateMonitor owner;
	
	public UpdateTimerTask(UpdateMonitor owner) 
	{
		this.owner = owner;
	}
	
	@Override
	public void run() 
	{
		owner.startAsyncCheck();
	}
}

/*
 * Receives bind callbacks for a service and logs each one through the host's logger. It then posts
 * work through host.handler(): a ConnectedTask carrying the binder when the service connects, or a
 * DisconnectedTask when it is lost. Connection handling therefore runs later from the posted task,
 * not inside the callback itself.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ServiceConnectionImpl implements ServiceConnection
{
	public final ServiceHost host;

	public ServiceConnectionImpl(final ServiceHost host)
	{
		this.host = host;
	}

	// ---  ServiceConnection  ----------------------------------------------------------------------------------------

	@Override
	public final void onServiceConnected(final ComponentName component,
										 final IBinder binder)
	{
		host.logger.d("ServiceConnectionImpl.onServiceConnected(%s)", component);
		host.handler().post(new ConnectedTask(this, binder));
	}

	@Override
	public final void onServiceDisconnected(final ComponentName component)
	{
		host.logger.d("ServiceConnectionImpl.onServiceDisconnected(%s)", component);
		host.handler().post(new DisconnectedTask(this));
	}
}

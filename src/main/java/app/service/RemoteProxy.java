/*
 * Client side of a Binder interface, wrapping a remote IBinder together with its interface
 * descriptor. A caller takes a Parcel from newRequest, which already starts with the descriptor
 * token, and writes its arguments. It then passes the Parcel to transact, which sends it one-way
 * with no reply and recycles it, so the Parcel must not be touched afterwards.
 */
package app.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface
{
	public final IBinder binder;
	public final String descriptor;

	public RemoteProxy(final IBinder binder,
					   final String descriptor)
	{
		this.binder = binder;
		this.descriptor = descriptor;
	}

	// ---  IInterface  -----------------------------------------------------------------------------------------------

	@Override
	public final IBinder asBinder()
	{
		return(binder);
	}

	// ---  Generics  -------------------------------------------------------------------------------------------------

	public final Parcel newRequest()
	{
		final Parcel ret = Parcel.obtain();
		ret.writeInterfaceToken(descriptor);
		return(ret);
	}

	public final void transact(final int code,
							   final Parcel request)
	{
		try
		{
			try
			{
				binder.transact(code,
						request,
						null,
						IBinder.FLAG_ONEWAY);
			}
			finally
			{
				// Recycling runs even when the transaction throws, so the Parcel is always
				// returned to the pool.
				request.recycle();
			}
		}
		catch (final RemoteException e)
		{
			// The RemoteException is thrown as is, without a wrapper, so transact needs no throws
			// clause.
			throw rethrow(e);
		}
	}

	// passes a checked exception on without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown)
			throws T
	{
		throw (T) thrown;
	}
}

/*
 * Server side of a Binder interface: it registers itself under a descriptor and routes incoming
 * calls to handleTransaction, which subclasses override. System codes above LAST_CALL_TRANSACTION
 * go first to Binder's own handling. User codes must carry the matching interface token, or
 * enforceInterface throws SecurityException before any handling.
 */
package app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface
{
	public RemoteStub(final String descriptor)
	{
		attachInterface(
				this,
				descriptor);
	}

	// ---  Binder  ---------------------------------------------------------------------------------------------------

	@Override
	public final boolean onTransact(final int code,
									final Parcel data,
									final Parcel reply,
									final int flags)
			throws RemoteException
	{
		final boolean ret;

		if (code>IBinder.LAST_CALL_TRANSACTION)
		{
			if (super.onTransact(
					code,
					data,
					reply,
					flags))
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		else
		{
			data.enforceInterface(getInterfaceDescriptor());

			ret = false;
		}

		// handleTransaction runs for every user code and for any system code that Binder did not
		// handle.
		return(ret || handleTransaction(
				code,
				data,
				reply,
				flags));
	}

	// ---  IInterface  -----------------------------------------------------------------------------------------------

	@Override
	public final IBinder asBinder()
	{
		return(this);
	}

	// ---  Generics  -------------------------------------------------------------------------------------------------

	public boolean handleTransaction(final int code,
									 final Parcel data,
									 final Parcel reply,
									 final int flags)
	{
		// The base version throws NullPointerException, so a subclass that receives calls has to
		// override it.
		throw null;
	}
}

/*
 * Receiving side of the flag-provider Binder interface. The constructor registers the object under
 * its descriptor. asInterface hands back that local object in the same process, or wraps a remote
 * binder in FlagProviderProxy. onTransact unpacks each call and dispatches to one of five abstract
 * methods that a subclass supplies. Each case reads its arguments in a fixed order, calls the
 * method, then writes the no-exception header before the result.
 */
package flags.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder stub for {@code IFlagProvider}.
 *
 */
public abstract class FlagProviderStub extends RemoteBase implements FlagProvider {
    /**
     * Creates a stub for an IFlagProvider instance.
     */
    public FlagProviderStub() {
        // Lets queryLocalInterface return this object for the descriptor, which is what allows
        // asInterface to skip the proxy in the same process.
        attachInterface(this, "com.google.android.gms.flags.IFlagProvider");
    }

    public static FlagProvider asInterface(IBinder binder) {
        // A null binder yields null rather than a proxy.
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.flags.IFlagProvider");
        return (localInterface instanceof FlagProvider) ? ((FlagProvider) localInterface) : new FlagProviderProxy(binder);
    }

    public abstract void init(IObjectWrapper wrapper);

    public abstract boolean getBooleanFlagValue(String name, boolean defaultValue, int source);

    public abstract int getIntFlagValue(String name, int defaultValue, int source);

    public abstract long getLongFlagValue(String name, long defaultValue, int source);

    public abstract String getStringFlagValue(String name, String defaultValue, int source);

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean defaultValue;
        // Codes that handleTransact reports as handled return here and never reach the switch.
        if (handleTransact(code, data, reply, flags)) {
            return true;
        }
        switch (code) {
            case 1:
                IBinder binder = data.readStrongBinder();
                IObjectWrapper wrapper;
                // A null binder is passed to init as a null wrapper; a local IObjectWrapper is
                // used directly, a remote one through a proxy.
                if (binder == null) {
                    wrapper = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
                    wrapper = localInterface instanceof IObjectWrapper ? (IObjectWrapper) localInterface : new ObjectWrapperProxy(binder);
                }
                init(wrapper);
                reply.writeNoException();
                return true;
            case 2:
                String name = data.readString();
                int flagType = FlagTypes.BOOLEAN;
                // The default arrives as an int and only exactly 1 means true; the next int is the
                // source.
                defaultValue = data.readInt() == 1;
                boolean booleanFlagValue = getBooleanFlagValue(name, defaultValue, data.readInt());
                reply.writeNoException();
                reply.writeInt(booleanFlagValue ? 1 : 0);
                return true;
            case 3:
                // Arguments evaluate left to right, so name, default and source are read in the
                // order they were written.
                int intFlagValue = getIntFlagValue(data.readString(), data.readInt(), data.readInt());
                reply.writeNoException();
                reply.writeInt(intFlagValue);
                return true;
            case 4:
                long longFlagValue = getLongFlagValue(data.readString(), data.readLong(), data.readInt());
                reply.writeNoException();
                reply.writeLong(longFlagValue);
                return true;
            case 5:
                String stringFlagValue = getStringFlagValue(data.readString(), data.readString(), data.readInt());
                reply.writeNoException();
                reply.writeString(stringFlagValue);
                return true;
            // Returning false tells Binder the code was not handled.
            default:
                return false;
        }
    }
}

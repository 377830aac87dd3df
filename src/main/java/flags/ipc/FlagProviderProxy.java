package flags.ipc;

import android.os.IBinder;

import app.service.RemoteProxy;

/**
 * Proxy for a remote {@code IFlagProvider}.
 *
 */
public final class FlagProviderProxy extends RemoteProxy implements FlagProvider {
    /**
     * Creates a proxy interface implementation using the same binder.
     *
     * @param binder the binder to be proxied.
     */
    public FlagProviderProxy(IBinder binder) {
        // Uses the same descriptor string that FlagProviderStub attaches.
        super(binder, "com.google.android.gms.flags.IFlagProvider");
    }
}

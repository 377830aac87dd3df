package flags.ipc;

import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;

import app.service.RemoteProxy;

/**
 * Proxy for a remote {@code IObjectWrapper}, used when the binder lives in another process.
 */
public final class ObjectWrapperProxy extends RemoteProxy implements IObjectWrapper {
    public ObjectWrapperProxy(IBinder binder) {
        super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
    }
}

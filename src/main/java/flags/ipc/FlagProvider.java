package flags.ipc;

import android.os.IInterface;

/**
 * The remote {@code IFlagProvider}: a local FlagProviderStub or a FlagProviderProxy.
 */
public interface FlagProvider extends IInterface {
}

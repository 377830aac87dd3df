package app.oblanex;

import app.tasks.k_2;

/**
 * Uses ServiceCallback handling unchanged, with no retry on error.
 */
public final class ModuleCompletionCallback extends ServiceCallback {
    public ModuleCompletionCallback(AssetPackServiceClient service, k_2 completionSource) {
        super(service, completionSource);
    }
}

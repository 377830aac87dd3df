/*
 * A ServiceCallback for module completion that adds no behaviour of its own; it passes the client
 * and completion source to the base class.
 */
package app.oblanex;

import app.tasks.TaskCompletionSource;

public final class ModuleCompletionCallback extends ServiceCallback {
    public ModuleCompletionCallback(AssetPackServiceClient service, TaskCompletionSource completionSource) {
        super(service, completionSource);
    }
}

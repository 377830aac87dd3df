/*
 * A completion callback that retries on error. onError releases the completion source from the
 * client's connection, logs the error code, and, while retries remain, calls notifyModuleCompleted
 * again with one fewer retry.
 */
package app.oblanex;

import android.os.Bundle;

import app.tasks.TaskCompletionSource;

public final class RetryingCompletionCallback extends ServiceCallback {
    /**
     * Kept here because onError needs the client's connection and notifyModuleCompleted.
     */
    public final AssetPackServiceClient service;

    public final int sessionId;

    public final String packName;

    public final int retriesLeft;

    public RetryingCompletionCallback(AssetPackServiceClient service, TaskCompletionSource completionSource, int sessionId, String packName, int retriesLeft) {
        super(service, completionSource);
        this.service = service;
        this.sessionId = sessionId;
        this.packName = packName;
        this.retriesLeft = retriesLeft;
    }

    @Override
    public void onError(Bundle data) {
        this.service.connection.release(this.completionSource);
        int errorCode = data.getInt("error_code");
        AssetPackServiceClient.logger.info("onError(%d), retrying notifyModuleCompleted...", new Object[]{errorCode});
        // At 0 no further call is made from here. A start value of 2 passes on 1 and then 0.
        if (retriesLeft > 0) {
            this.service.notifyModuleCompleted(this.sessionId, this.packName, this.retriesLeft - 1);
        }
    }
}

/*
 * Holds the review manager, a logger tagged OnRequestInstallCallback, and the task completion
 * source for an install request.
 */
package app.review;

import app.service.ServiceStub;
import logging.Logger;
import app.tasks.TaskCompletionSource;

public final class RequestInstallCallback extends ServiceStub {
    public final ReviewManager manager;
    public final Logger logger;
    public final TaskCompletionSource callback;

    public RequestInstallCallback(ReviewManager manager, TaskCompletionSource callback, String packageName) {
        super();
        this.manager = manager;
        this.logger = new Logger("OnRequestInstallCallback");
        this.callback = callback;
    }
}

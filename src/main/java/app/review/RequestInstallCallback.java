package app.review;

import app.service.ServiceStub;
import logging.Logger;
import app.tasks.k_2;

public final class RequestInstallCallback extends ServiceStub {
    public final ReviewManager manager;
    public final Logger logger;
    public final k_2 callback;

    /**
     * Each instance creates its own Logger with the tag OnRequestInstallCallback.
     */
    public RequestInstallCallback(ReviewManager manager, k_2 callback, String packageName) {
        super();
        this.manager = manager;
        this.logger = new Logger("OnRequestInstallCallback");
        this.callback = callback;
    }
}

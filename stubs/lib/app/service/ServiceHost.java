package app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import app.tasks.TaskCompletionSource;
import binding.ServiceCallbacks;
import logging.Logger;

/**
 * Stand-in for Play Core's connection to a Play Store service (an outside service): nothing is
 * bound, and each task given to execute runs on the host's own worker thread.
 */
public final class ServiceHost {
    public final Context context;
    public final Logger logger;
    public final String serviceName;
    public final Intent intent;
    public Handler handler;

    public ServiceHost(Context context, Logger logger, String serviceName, Intent intent, ServiceCallbacks callbacks, Object listener) {
        this.context = context;
        this.logger = logger;
        this.serviceName = serviceName;
        this.intent = intent;
    }

    /**
     * The worker is started on first use.
     */
    public synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(serviceName, 10);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * The task completes source itself.
     */
    public void execute(Runnable task, TaskCompletionSource source) {
        handler().post(task);
    }
}

/*
 * Keeps one lazily created agent whose settings arrive through small Runnable steps: each step
 * captures its values when constructed and copies them into the agent's fields when run. Handing
 * the steps to post queues them on the single-thread executor of AgentExecutor, so they take
 * effect one at a time, in posting order, off the caller's thread. logEvent reads none of these
 * fields and only writes a debug line.
 */
package analytics2;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.Callback;
import analytics.ClassMatchBase;

/**
 * The analytics agent: one shared instance that runs its setup steps on the agent's worker and
 * records events.
 */
public final class AnalyticsAgent {
    /**
     * Set once setup has run through.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Null until the first getInstance call creates it; being public, it can also be assigned
     * directly.
     */
    public static AnalyticsAgent instance;

    /**
     * Each of these fields keeps its default (null, 0 or false) until the setup step that writes
     * it has run on the worker.
     */
    public List<ClassMatchBase> modules;
    public Context context;
    public long continueSessionMillis;
    public Callback listener;
    public boolean captureExceptions;
    public boolean pulseEnabled;
    public int performanceMetrics;
    public boolean includeBackgroundSessions;

    /**
     * Synchronized so that two first calls from different threads cannot create two agents.
     */
    public static synchronized AnalyticsAgent getInstance() {
        if (instance == null) {
            instance = new AnalyticsAgent();
        }
        return instance;
    }

    /**
     * Steps run one at a time, in the order they were posted. AgentExecutor.start must have run.
     */
    public void post(Runnable step) {
        // With the executor still null this call throws NullPointerException, so the step is
        // neither queued nor run.
        AgentExecutor.executor.execute(step);
    }

    /**
     * The line joins type, name and the map's toString: with CUSTOM, name "tap" and an empty
     * HashMap it reads "CUSTOM event: tap {}".
     */
    public void logEvent(String name, EventType type, Map<String, String> params, boolean timed, boolean ended) {
        Log.d("AnalyticsAgent", type + " event: " + name + " " + params);
    }

    /**
     * Sets the context and the module list together, so a reader on the worker after this step
     * sees both.
     */
    public static final class ModuleSetup implements Runnable {
        public final AnalyticsAgent agent;
        public final Context context;
        public final List<ClassMatchBase> modules;

        public ModuleSetup(AnalyticsAgent agent, Context context, List<ClassMatchBase> modules) {
            this.agent = agent;
            this.context = context;
            this.modules = modules;
        }

        @Override
        public void run() {
            // The application context is stored rather than the given one, so the agent does not
            // keep a passed Activity alive.
            agent.context = context.getApplicationContext();
            agent.modules = modules;
        }
    }

    /**
     * Carries the session continuation time and the callback; run replaces any values an earlier
     * SessionSetup stored.
     */
    public static final class SessionSetup implements Runnable {
        public final AnalyticsAgent agent;
        public final long continueSessionMillis;
        public final Callback listener;

        public SessionSetup(AnalyticsAgent agent, long continueSessionMillis, Callback listener) {
            this.agent = agent;
            this.continueSessionMillis = continueSessionMillis;
            this.listener = listener;
        }

        @Override
        public void run() {
            agent.continueSessionMillis = continueSessionMillis;
            agent.listener = listener;
        }
    }

    public static final class CrashReportingSetup implements Runnable {
        public final AnalyticsAgent agent;
        public final boolean captureExceptions;
        public final boolean pulseEnabled;

        public CrashReportingSetup(AnalyticsAgent agent, boolean captureExceptions, boolean pulseEnabled) {
            this.agent = agent;
            this.captureExceptions = captureExceptions;
            this.pulseEnabled = pulseEnabled;
        }

        @Override
        public void run() {
            agent.captureExceptions = captureExceptions;
            agent.pulseEnabled = pulseEnabled;
        }
    }

    /**
     * run copies only the metric count into the agent.
     */
    public static final class PerformanceSetup implements Runnable {
        public final AnalyticsAgent agent;
        public final int performanceMetrics;
        public final Context context;

        public PerformanceSetup(AnalyticsAgent agent, int performanceMetrics, Context context) {
            this.agent = agent;
            this.performanceMetrics = performanceMetrics;
            this.context = context;
        }

        @Override
        public void run() {
            agent.performanceMetrics = performanceMetrics;
        }
    }

    public static final class BackgroundSessionSetup implements Runnable {
        public final AnalyticsAgent agent;
        public final boolean includeBackgroundSessions;

        public BackgroundSessionSetup(AnalyticsAgent agent, boolean includeBackgroundSessions) {
            this.agent = agent;
            this.includeBackgroundSessions = includeBackgroundSessions;
        }

        @Override
        public void run() {
            agent.includeBackgroundSessions = includeBackgroundSessions;
        }
    }
}

package analytics2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The analytics agent's single worker thread.
 */
public final class AgentExecutor {
    public static ExecutorService executor;

    /**
     * A repeat call keeps the running worker.
     */
    public static synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
    }
}

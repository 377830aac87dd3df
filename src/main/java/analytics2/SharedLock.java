package analytics2;

import java.util.concurrent.Semaphore;

/**
 * A lock that up to the given number of holders may hold at once.
 */
public final class SharedLock extends Semaphore {
    public SharedLock(int holders) {
        super(holders);
    }
}

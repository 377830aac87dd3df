/*
 * Thread-safe variant of the array pool: pop and push run the base methods under one shared lock,
 * so the duplicate scan and insert cannot interleave with a pop.
 */
package pool;

/**
 * Synchronized (thread-safe) pool implementation.
 */

public class SynchronizedPool<T> extends SimplePool {
    public final Object mLock = new Object();

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
    }

    @Override
    public T pop() {
        synchronized (mLock) {
            return (T) super.pop();
        }
    }

    @Override
    public boolean push(Object element) {
        synchronized (mLock) {
            return super.push(element);
        }
    }
}

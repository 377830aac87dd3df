/*
 * Holds either a bounded LIFO pool of objects or, through the second constructor, a session
 * manager and session id that call() uses to delete that session. The two fields change meaning
 * with the constructor: mPool is the Object array or the SessionManager, and size is the element
 * count or the session id. So pop and push need the first constructor and call needs the second.
 */
package pool;

import analytics2.DeviceConnectionFactory;

import app.oblanex.AssetStorage;
import app.oblanex.SessionEntry;
import app.oblanex.SessionException;
import app.oblanex.SessionManager;
import app.oblanex.SessionState;
import app.oblanex.SessionTask;

/**
 * Simple (non-synchronized) pool implementation.
 * Built with a session manager and a session id instead, it deletes that session.
 */

public class SimplePool implements SessionTask {

    public final Object mPool;

    public int size;

    public SimplePool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        mPool = new Object[maxPoolSize];
    }

    /**
     * Deletes the session once it is in a terminal state, together with its pack directory
     * for status 5 or 6.
     */
    @Override
    public Object call() {
        SessionManager manager = (SessionManager) this.mPool;
        int sessionId = this.size;
        SessionEntry entry = manager.getSession(sessionId);
        SessionState state = entry.state;
        // A session that is not in a terminal state is refused with a SessionException carrying
        // its id, before any storage is touched.
        if (!DeviceConnectionFactory.isTerminalState(state.status)) {
            throw new SessionException(String.format("Could not safely delete session %d because it is not in a terminal state.",
                    Integer.valueOf(sessionId)), sessionId);
        }
        manager.storage.clearSession(state.packName, entry.versionCode, state.appVersion);
        SessionState current = entry.state;
        int status = current.status;
        // Only status 5 or 6 also removes the pack directory, located by pack name, version code
        // and app version, and only when that directory exists.
        if (status == 5 || status == 6) {
            AssetStorage storage = manager.storage;
            String packName = current.packName;
            int versionCode = entry.versionCode;
            long appVersion = current.appVersion;
            if (storage.getPackDirectory(packName, versionCode, appVersion).exists()) {
                AssetStorage.deleteRecursively(storage.getPackDirectory(packName, versionCode, appVersion));
            }
        }
        return null;
    }

    public Object pop() {
        if (size > 0) {
            final int lastPooledIndex = size - 1;
            Object instance = ((Object[]) mPool)[lastPooledIndex];
            ((Object[]) mPool)[lastPooledIndex] = null;
            size--;
            return instance;

        }
        return null;
    }

    public boolean push(Object instance) {
        // Duplicates are found by identity, not equals; a full pool returns false and leaves the
        // instance out.
        for (int i = 0; i < this.size; i++) {
            if (((Object[]) mPool)[i] == instance) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        if (size < ((Object[]) mPool).length) {
            ((Object[]) mPool)[size] = instance;
            size++;
            return true;
        }
        return false;
    }

    public SimplePool(SessionManager manager, int sessionId) {
        this.mPool = manager;
        this.size = sessionId;
    }
}

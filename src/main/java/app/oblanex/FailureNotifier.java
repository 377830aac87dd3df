package app.oblanex;

import app.tasks.FailureForwardingListener;
import app.tasks.Task;

/**
 * Delivers a failed task's exception to the listener held by a {@link FailureForwardingListener}.
 */
public final class FailureNotifier implements Runnable {
    public final FailureForwardingListener owner;
    public final Task task;

    public FailureNotifier(FailureForwardingListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        // Checked again under the owner's lock, because this runs later on the executor.
        synchronized (owner.lock) {
            if (owner.listener != null) {
                owner.listener.onFailure(task.getException());
            }
        }
    }
}

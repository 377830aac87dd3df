package broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import host.EventCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * Owns a dynamically registered BroadcastReceiver. The receiver stays registered while there
 * are listeners or while it is forced on, and is unregistered otherwise.
 */
public abstract class BroadcastRegistrar {
    public final EventCallback callback;
    public final IntentFilter filter;
    public final Context context;
    public final Set listeners = new HashSet();
    public EventReceiver receiver = null;

    /**
     * Volatile so that a write from another thread is seen by the next updateRegistration call.
     */
    public volatile boolean alwaysOn = false;

    /**
     * Create an instance bound to a callback and a context. The application context is used
     * when one is available.
     */
    public BroadcastRegistrar(final EventCallback callback, final IntentFilter filter, final Context context) {
        this.callback = callback;
        this.filter = filter;

        // Registering on the application context keeps the receiver from being tied to a
        // shorter-lived context. The given context is used when that returns null.
        final Context appContext = context.getApplicationContext();
        this.context = appContext == null ? context : appContext;
    }

    /**
     * The receiver null checks make repeated calls harmless. Android throws
     * IllegalArgumentException when an unregistered receiver is unregistered.
     */
    public final void updateRegistration() {
        // Check on condition and create the receiver if necessary.
        if ((alwaysOn || !listeners.isEmpty()) && receiver == null) {
            receiver = new EventReceiver(this);
            context.registerReceiver(receiver, filter);
        }

        // Check off condition and destroy the receiver if unused.
        if (!alwaysOn && listeners.isEmpty() && receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets the next on condition register a fresh receiver.
            receiver = null;
        }
    }

    public abstract void onEvent(Context context, Intent intent);
}

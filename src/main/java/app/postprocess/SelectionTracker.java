package app.postprocess;

/**
 * Follows the play position while the editor plays. start() begins tracking; the listener is the
 * controller whose player is followed.
 */
public interface SelectionTracker {
    interface SelectionListener {
    }

    void start();
}

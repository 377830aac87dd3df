/*
 * Declares a single no-argument, no-result method, onDone, for implementers to receive.
 */
package analytics;

public interface Callback {
    void onDone();
}

/*
 * Adds a public event counter to the base event type.
 */
package analytics2;

public abstract class AbstractEvent extends BaseEvent {
   public int eventCount;
}

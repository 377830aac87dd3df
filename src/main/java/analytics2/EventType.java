package analytics2;

/**
 * Kind of an event given to the analytics agent.
 */
public enum EventType {
    CUSTOM
}

package host;

/**
 * The owner that a broadcast.BroadcastRegistrar is made for; the registrar only holds it.
 */
public interface EventCallback {
}

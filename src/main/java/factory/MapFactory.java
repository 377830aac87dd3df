package factory;

/**
 * Creates an empty map.
 */
public interface MapFactory {
    Object createMap();
}

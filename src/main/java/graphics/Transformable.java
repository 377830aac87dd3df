package graphics;

/**
 * Something that can be moved, turned and scaled.
 */
public interface Transformable {
}

package api;

/**
 * An object whose resources can be released.
 */
public interface Releasable {
    /**
     * Called to free resources held by the implementing object.
     */
    void release();
}

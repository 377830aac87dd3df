package factory;

/**
 * What a factory is created with.
 */
public interface FactoryContext {
}

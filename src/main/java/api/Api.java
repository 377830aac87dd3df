package api;

import analytics2.DeviceConnectionFactory;

/**
 * Describes an api by its name, its client builder and its client key.
 *
 * @param <O> the object to use when implementing apis.
 */
public final class Api<O> {
    /**
     * The interface common for all clients created by the builders.
     */
    public interface Client {
        void execute();
    }

    /**
     * These empty types only tie a builder and a key to the same client type C at compile time.
     */
    public static class ClientBuilderBase<T, O> {
    }

    public static abstract class ClientBuilder<T extends Client, O> extends ClientBuilderBase<T, O> {
    }

    public static class ClientKeyBase<C> {

    }

    public static final class ClientKey<C extends Client> extends ClientKeyBase<C> {

    }

    public final ClientBuilder<?, O> builder;
    public final String name;

    /**
     * The key is only passed to a null check and is not stored. name and builder are stored as
     * given.
     */
    public <C extends Client> Api(String $name, ClientBuilder<C, O> builder, ClientKey<C> key) {
        DeviceConnectionFactory.checkNotNull(key, "Cannot construct an Api with a null ClientKey");
        this.name = $name;
        this.builder = builder;
    }

}

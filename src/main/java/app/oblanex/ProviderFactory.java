/*
 * Builds a new PackManager on every get. The session, listener and notifier providers are called
 * right away and cast to their expected types. The primary and fallback providers are passed on
 * wrapped in Suppliers from CachingSupplier.lazy.
 */
package app.oblanex;

import app.service.CachingSupplier;
import app.service.Provider;
import app.service.Supplier;

public final class ProviderFactory implements Provider {
    public final Provider sessionProvider;

    public final Provider primaryProvider;

    public final Provider fallbackProvider;

    public final Provider listenerProvider;

    public final Provider notifierProvider;

    public ProviderFactory(Provider sessionProvider, Provider primaryProvider, Provider fallbackProvider, Provider listenerProvider, Provider notifierProvider) {
        this.sessionProvider = sessionProvider;
        this.primaryProvider = primaryProvider;
        this.fallbackProvider = fallbackProvider;
        this.listenerProvider = listenerProvider;
        this.notifierProvider = notifierProvider;
    }

    @Override
    public Object get() {
        // Each provider must yield the type cast to here, or get throws ClassCastException.
        SessionState session = (SessionState)this.sessionProvider.get();
        Supplier primary = CachingSupplier.lazy(this.primaryProvider);
        Supplier fallback = CachingSupplier.lazy(this.fallbackProvider);
        playHeadListener listener = (playHeadListener)this.listenerProvider.get();
        PackStateNotifier notifier = (PackStateNotifier)this.notifierProvider.get();
        // Nothing is cached, so every call returns a distinct PackManager.
        PackManager result = new PackManager(session, primary, fallback, listener, notifier);

        return result;
    }
}

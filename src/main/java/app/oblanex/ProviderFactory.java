package app.oblanex;

import app.service.t_2;
import app.service.v_2;
import app.service.w;

public final class ProviderFactory implements w {
    public final w sessionProvider;

    public final w primaryProvider;

    public final w fallbackProvider;

    public final w listenerProvider;

    public final w notifierProvider;

    public ProviderFactory(w sessionProvider, w primaryProvider, w fallbackProvider, w listenerProvider, w notifierProvider) {
        this.sessionProvider = sessionProvider;
        this.primaryProvider = primaryProvider;
        this.fallbackProvider = fallbackProvider;
        this.listenerProvider = listenerProvider;
        this.notifierProvider = notifierProvider;
    }

    @Override
    public Object a() {
        SessionState session = (SessionState)this.sessionProvider.a();
        t_2 primary = v_2.b(this.primaryProvider);
        t_2 fallback = v_2.b(this.fallbackProvider);
        playHeadListener listener = (playHeadListener)this.listenerProvider.a();
        PackStateNotifier notifier = (PackStateNotifier)this.notifierProvider.a();
        PackManager result = new PackManager(session, primary, fallback, listener, notifier);

        return result;
    }
}

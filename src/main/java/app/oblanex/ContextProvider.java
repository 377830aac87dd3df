package app.oblanex;

import android.content.Context;

/**
 * Hands the application context to the asset-pack providers.
 */
public final class ContextProvider {
    public final Context context;

    public ContextProvider(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}

/*
 * Keeps settings in a shared untyped map and reads the asset-only-updates flag under the instance
 * lock, first writing false for that key whenever the loaded flag is unset.
 */
package app.config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConfigStore {
    public final Map values = new HashMap();
    public final AtomicBoolean loaded = new AtomicBoolean(false);

    public final boolean isAssetOnlyUpdates() {
        synchronized (this) {
            if (!loaded.get()) {
                synchronized (this) {
                    values.put("assetOnlyUpdates", Boolean.FALSE);
                }
            }
            Object v = values.get("assetOnlyUpdates");
            // A missing key or a non-Boolean value gives false instead of failing the cast.
            return (v instanceof Boolean) ? (boolean) (Boolean) v : false;
        }
    }
}

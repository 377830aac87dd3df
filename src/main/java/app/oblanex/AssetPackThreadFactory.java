/*
 * Hands out threads named "AssetPackBackgroundExecutor" through one shared instance, so every
 * thread an executor makes with it carries that name.
 */
package app.oblanex;

import java.util.concurrent.ThreadFactory;

public final class AssetPackThreadFactory implements ThreadFactory {
    public static final AssetPackThreadFactory INSTANCE = new AssetPackThreadFactory();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "AssetPackBackgroundExecutor");
    }
}

/*
 * Pairs a review manager with a Handler on the main looper, so work posted through it runs on the
 * UI thread.
 */
package app.review;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

@SuppressLint("RestrictedApi")
public final class ReviewDispatcher {
    public final ReviewManager manager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ReviewDispatcher(ReviewManager manager) {
        this.manager = manager;
    }
}

package requests;

import android.app.PendingIntent;
import android.content.Intent;

import app.review.ReviewInfoImpl;
import app.review.ReviewManager;
import app.tasks.TaskCompletionSource;

/**
 * Stand-in for the request that asks the Play Store's review service for a review flow (an
 * outside service). No such service is bound in this build; the answer is a review info that
 * shows something, so the app launches the review flow (the dialog stand-in,
 * PlayCoreDialogWrapperActivity). Its confirmation intent leads nowhere.
 */
public final class ReviewRequestTask implements Runnable {
    public final ReviewManager manager;
    public final TaskCompletionSource completionSource;
    public final TaskCompletionSource resultSource;
    public final int kind;

    public ReviewRequestTask(ReviewManager manager, TaskCompletionSource completionSource, TaskCompletionSource resultSource, int kind) {
        this.manager = manager;
        this.completionSource = completionSource;
        this.resultSource = resultSource;
        this.kind = kind;
    }

    @Override
    public void run() {
        PendingIntent none = PendingIntent.getBroadcast(manager.connector.context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        resultSource.setResult(new ReviewInfoImpl(none, false));
    }
}

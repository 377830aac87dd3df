package app.recording;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.google.android.play.core.review.ReviewInfo;

import java.util.Objects;

import app.core.MediaStoreUtils;
import app.review.ReviewDispatcher;
import app.review.ReviewResultReceiver;

/**
 * Handles the result of a review-info request and launches the in-app review dialog from it.
 */
public final class ReviewListener implements z2.a_2 {
    public final ReviewDispatcher reviewSession;
    public final RecordingSessionFragment settingsFragment;

    public ReviewListener(RecordingSessionFragment settingsFragment, ReviewDispatcher reviewSession) {
        this.settingsFragment = settingsFragment;
        this.reviewSession = reviewSession;
    }

    @Override
    public final void a(z2.o_2 task) {
        RecordingSessionFragment settingsFragment = this.settingsFragment;
        ReviewDispatcher reviewSession = this.reviewSession;
        String[] strArr = RecordingSessionFragment.FILTER_OPTIONS;
        Objects.requireNonNull(settingsFragment);
        // A failed request does nothing, and hasShownReviewPrompt stays unset.
        if (task.c()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.b();
            Activity activity = settingsFragment.t();
            Objects.requireNonNull(reviewSession);
            // When k() is true no dialog is started; a fresh task is completed with null instead.
            if (reviewInfo.k()) {
                new z2.o_2<>().e(null);
            } else {
                // The wrapper activity gets the confirmation intent, the current system UI flags
                // and a receiver that reports back on the main handler.
                Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", reviewInfo.j());
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                z2.k_2 completion = new z2.k_2();
                intent.putExtra("result_receiver", new ReviewResultReceiver(reviewSession.mainHandler, completion));
                activity.startActivity(intent);
            }
            // Recorded in both branches, so the prompt counts as shown even when no activity was
            // started.
            MediaStoreUtils.putBoolean(settingsFragment.appContext, "hasShownReviewPrompt", true);
            Log.i("in_app_review", "onSuccess: in app review prompt is requested");
        }
    }
}

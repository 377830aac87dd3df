/*
 * Handles the result of an in-app review request for a RecordingSessionFragment. On success, with
 * the fragment still attached, it starts Play Core's dialog wrapper activity unless the review
 * info is a no-op. It then stores hasShownReviewPrompt as true through MediaStoreUtils. A failed
 * task or a detached fragment changes nothing.
 */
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
import app.tasks.OnSuccessListener;
import app.tasks.Task;
import app.tasks.TaskCompletionSource;

public final class ReviewListener implements OnSuccessListener {
    public final ReviewDispatcher reviewSession;
    public final RecordingSessionFragment settingsFragment;

    public ReviewListener(RecordingSessionFragment settingsFragment, ReviewDispatcher reviewSession) {
        this.settingsFragment = settingsFragment;
        this.reviewSession = reviewSession;
    }

    @Override
    public final void onSuccess(Task task) {
        RecordingSessionFragment settingsFragment = this.settingsFragment;
        ReviewDispatcher reviewSession = this.reviewSession;
        Objects.requireNonNull(settingsFragment);
        // A failed task does nothing, so the prompt flag stays unset.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
            Activity activity = settingsFragment.getActivity();
            // Returns before the flag is set when the fragment has no activity.
            if (activity == null) {
                return;
            }
            Objects.requireNonNull(reviewSession);
            // When isNoOp() is true no dialog is started; a fresh task is completed with null instead.
            if (reviewInfo.isNoOp()) {
                new Task<>().setResult(null);
            } else {
                // The wrapper activity gets the review's pending intent, the current system UI
                // visibility flags, and a result receiver that reports through the dispatcher's
                // main handler to a new completion source.
                Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", reviewInfo.pendingIntent());
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                TaskCompletionSource completion = new TaskCompletionSource();
                intent.putExtra("result_receiver", new ReviewResultReceiver(reviewSession.mainHandler, completion));
                activity.startActivity(intent);
            }
            // The flag is set in both the no-op case and the launched case.
            MediaStoreUtils.putBoolean(settingsFragment.appContext, "hasShownReviewPrompt", true);
            Log.i("in_app_review", "onSuccess: in app review prompt is requested");
        }
    }
}

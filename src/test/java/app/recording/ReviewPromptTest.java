/*
 * Checks that saving a recording, when the stored count is already nine, makes the app start the
 * in-app review activity, and that running that activity sets the review-shown preference. The
 * test seeds the version and count preferences, binds services and starts from the splash screen.
 * It then records a take for at least 300 ms, saves it and polls the started activities until the
 * review one appears.
 */
package app.recording;

import static org.junit.Assert.assertTrue;
import static com.galrera.motiv.MotivShellTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galrera.motiv.MotivApplication;
import com.galrera.motiv.MotivShellTest;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.PermissionChecker;
import app.main.MainTabsFragment;
import app.review.ReviewResultReceiver;

/**
 * The tenth recording saved (from the built-in device) launches the in-app review flow, whose
 * dialog reports back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stubs.media.ShadowDetachFd.class)
public class ReviewPromptTest {
    private final MotivShellTest shell = new MotivShellTest();

    @After
    public void tearDown() {
        shell.tearDown();
    }

    @Test
    public void theTenthSavedRecordingLaunchesTheReviewFlow() throws Exception {
        MotivApplication app = shell.app;
        shadowOf(app).grantPermissions(PermissionChecker.mediaPermissions);
        // Nine recordings were saved with this version before.
        app.getSharedPreferences("com.galrera.motiv", 0).edit().putString("versionName", "3.7.2.52")
                .putInt("recordCount", 9).commit();
        shell.bindServices();
        MainTabsFragment tabs = shell.startFromSplash().recordFragment;
        RecordingFragment record = MotivShellTest.startTake(tabs);
        await(() -> record.elapsedMillis >= 300);
        MotivShellTest.saveTake(tabs, "Tenth");

        Intent[] review = new Intent[1];
        // Other activities may be started before the review one, so each poll takes the next
        // started intent and keeps it only if it targets PlayCoreDialogWrapperActivity; the
        // one-element array lets the lambda store the match.
        await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && PlayCoreDialogWrapperActivity.class.getName().equals(next.getComponent().getClassName()))
                review[0] = next;
            return review[0] != null;
        });
        // The receiver comes from the review intent's extras, and its callback's task is what the
        // wait below polls until complete.
        ReviewResultReceiver receiver = review[0].getParcelableExtra("result_receiver");
        // Setting up the dialog activity with the captured intent must leave it finishing at once.
        assertTrue(Robolectric.buildActivity(PlayCoreDialogWrapperActivity.class, review[0]).setup().get().isFinishing());
        await(() -> receiver.callback.task.complete);
        // The flag is read with a false default, so this passes only if the flow wrote true.
        assertTrue(app.getSharedPreferences("com.galrera.motiv", 0).getBoolean("hasShownReviewPrompt", false));
    }
}

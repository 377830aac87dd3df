/*
 * Runs one of three actions on its target, chosen by type, when it is posted to a Handler. Type 0
 * calls connectUsb(false) on a MotivActivity's controller, type 1 sends focus accessibility events
 * to a showing snackbar, and any other value refreshes a RecordingFragment's album art. The target
 * must be of the class its type expects, or the cast throws ClassCastException.
 */
package app.motiv.callbacks;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.google.android.material.snackbar.Snackbar;
import com.galrera.motiv.MotivActivity;
import com.galrera.motiv.R;
import app.audio2.RecordingFragment;

/**
 * Provides a Runnable that is processed by calling Handler.post, where 'type' is an index that
 * specifies what should be done with the target.
 */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public DispatchRunnable(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
            {
                MotivActivity motivActivity = (MotivActivity) target;
                motivActivity.app.controller.connectUsb(false);
                break;
            }
            case 1:
            {
                MotivActivity motivActivity = (MotivActivity) target;
                Snackbar snackbar = motivActivity.snackbar;
                // Both the text view and the snackbar root get TYPE_VIEW_FOCUSED so an
                // accessibility service can move to and read the message; nothing is sent when
                // there is no snackbar or it has been dismissed.
                if (snackbar != null && snackbar.isShownOrQueued()) {
                    View text = snackbar.getView().findViewById(R.id.snackbar_text);
                    text.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    snackbar.getView().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
                break;
            }
            default:
            {
                RecordingFragment fragment = (RecordingFragment) target;
                // updateAlbumArt runs while holding progressLock, so it cannot interleave with
                // other code that synchronizes on the same object.
                synchronized (fragment.progressLock) {
                    fragment.updateAlbumArt();
                }
                break;
            }
        }
    }
}

/*
 * Turns off the video prompt when Back is pressed in a dialog.
 */
package app.motiv.callbacks;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.galrera.motiv.MotivActivity;

public final class ActivityKeyListener implements DialogInterface.OnKeyListener {
    public final MotivActivity activity;

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.activity.disableVideoPrompt();
            // Returning false leaves Back unconsumed, so the dialog still handles it. Down and up
            // events both reach this listener.
            return false;
        }
        return false;
    }

    public ActivityKeyListener(MotivActivity activity) {
        this.activity = activity;
    }
}

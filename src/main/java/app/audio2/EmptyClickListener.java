/*
 * Click listener whose onClick does nothing; the fragment argument is accepted and dropped.
 */
package app.audio2;

import android.view.View;

/**
 * Click listener that ignores clicks.
 */
public class EmptyClickListener implements View.OnClickListener {

    public EmptyClickListener(@SuppressWarnings("UnusedParameters") RecordingFragment fragment) {
        super();
    }

    @Override
    public void onClick(@SuppressWarnings("NullableProblems") View v) {}
}

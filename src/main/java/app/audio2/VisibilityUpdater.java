/*
 * Runnable that shows the fragment's no-results text when visible is true, and otherwise sets it
 * to GONE so it takes up no space in the layout.
 */
package app.audio2;

import android.view.View;

public class VisibilityUpdater implements Runnable {

    public final RecordingFragment owner;
    public final boolean visible;

    public VisibilityUpdater(RecordingFragment owner, boolean visible) {
        this.owner = owner;
        this.visible = visible;
    }

    @Override
    public void run() {
        owner.noResultText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

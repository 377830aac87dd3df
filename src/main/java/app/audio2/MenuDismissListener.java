/*
 * Resets the fragment's formatMenuShowing flag when the AAC bit-rate popup is dismissed;
 * FileMenuListener sets it after showing the popup.
 */
package app.audio2;

import androidx.appcompat.widget.PopupMenu;

public class MenuDismissListener implements PopupMenu.OnDismissListener {
    public final RecordingFragment fragment;

    public MenuDismissListener(RecordingFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(PopupMenu p) {
        fragment.formatMenuShowing = false;
    }
}

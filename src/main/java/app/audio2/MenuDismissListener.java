package app.audio2;

import androidx.appcompat.widget.r0_2;

public class MenuDismissListener implements r0_2.a_2 {
    public final RecordingFragment fragment;

    public MenuDismissListener(RecordingFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * Clears the flag FileMenuListener sets when it shows the bit-rate menu.
     */
    @Override
    public void a(r0_2 p) {
        fragment.formatMenuShowing = false;
    }
}

package app.audio2;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A dialog show listener which passes the content view's height to the bottom sheet behavior
 */
public class BottomSheetShowListener implements DialogInterface.OnShowListener {

    public final BottomSheetBehavior behavior;
    public final View view;

    public BottomSheetShowListener(RecordingFragment fragment, BottomSheetBehavior behaviour, View view) {
        this.behavior = behaviour;
        this.view = view;
    }

    /**
     * Runs on every show, so the height is read again each time the dialog is shown.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The view's height is only known once the dialog is shown
        behavior.setPeekHeight(this.view.getHeight());
    }
}

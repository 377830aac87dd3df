package ui.settings;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** Hands the view's height to the bottom sheet behavior once the dialog is shown. */
public class BottomSheetPeekShowListener implements DialogInterface.OnShowListener {
    public final BottomSheetBehavior behavior;
    public final View view;

    public BottomSheetPeekShowListener(SettingsFragment owner, BottomSheetBehavior behavior, View view) {
        this.behavior = behavior;
        this.view = view;
    }

    /**
     * Reads the height when the dialog shows rather than when the listener is built.
     */
    @Override public void onShow(DialogInterface dialogInterface) {
        behavior.setPeekHeight(view.getHeight());
    }
}

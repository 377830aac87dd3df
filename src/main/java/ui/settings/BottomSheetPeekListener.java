package ui.settings;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** Hands the view's height to the bottom sheet behavior once the dialog is shown. */
public class BottomSheetPeekListener implements DialogInterface.OnShowListener {
    public final BottomSheetBehavior behavior;
    public final View view;

    public BottomSheetPeekListener(SettingsFragment owner, BottomSheetBehavior behavior, View view) {
        this.behavior = behavior;
        this.view = view;
    }

    /**
     * The height is read at show time, not at construction, so the laid-out size is used.
     */
    @Override public void onShow(DialogInterface dialogInterface) {
        behavior.setPeekHeight(view.getHeight());
    }
}

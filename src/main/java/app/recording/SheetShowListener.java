/*
 * When the dialog is shown, sets the bottom sheet's peek height to the sheet view's current
 * height, so the collapsed sheet shows the whole view instead of a partial peek.
 */
package app.recording;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Passes the sheet view's height to the bottom-sheet behavior when the dialog is shown.
 */
class SheetShowListener implements DialogInterface.OnShowListener {
    private final BottomSheetBehavior sheetBehavior;
    private final View sheetView;

    SheetShowListener(RecordingFragment host,
                        BottomSheetBehavior sheetBehavior,
                        View sheetView) {
        this.sheetBehavior = sheetBehavior;
        this.sheetView = sheetView;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        sheetBehavior.setPeekHeight(sheetView.getHeight());
    }
}

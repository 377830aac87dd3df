/*
 * Holds a bottom sheet behavior and a boolean flag as a recording fragment callback, storing both
 * unchanged and adding no other behavior.
 */
package app.sheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.recording.RecordingFragment;

public class SheetCallback implements RecordingFragment.Callback {

    public final BottomSheetBehavior behavior;

    public final boolean flag;

    public SheetCallback(BottomSheetBehavior behavior, boolean flag) {
        this.behavior = behavior;
        this.flag = flag;
    }

}

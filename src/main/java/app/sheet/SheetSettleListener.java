/*
 * An accessibility view command that moves the bottom sheet to the state fixed at construction
 * when it is performed.
 */
package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import accessibility.ViewCommand;

public class SheetSettleListener implements ViewCommand {

    public final BottomSheetBehavior behavior;

    public final int newState;

    public SheetSettleListener(BottomSheetBehavior behavior, int newState) {
        this.behavior = behavior;
        this.newState = newState;
    }

    @Override
    public boolean perform(View child, ViewCommand.Arguments arguments) {
        behavior.setState(newState);
        // Reports the command as handled regardless of the child view or arguments.
        return true;
    }

}

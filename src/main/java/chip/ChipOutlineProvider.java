/*
 * Supplies a Material chip's view outline by copying the outline of the chip's drawable, so shadow
 * and clipping follow the drawable's shape. When the chip has no drawable, the outline is made
 * fully transparent instead.
 */
package chip;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

public class ChipOutlineProvider extends ViewOutlineProvider {
    public final Chip chip;

    public ChipOutlineProvider(Chip chip) {
        this.chip = chip;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void getOutline(View view, Outline outline) {
        // The chip held by this provider is queried, not the view argument, and its drawable is
        // cast on the assumption that it is a ChipDrawable.
        ChipDrawable chipDrawable = (ChipDrawable) this.chip.getChipDrawable();
        if (chipDrawable != null) {
            chipDrawable.getOutline(outline);
        } else {
            // Fall back to a fully transparent outline (results in no shadow).
            outline.setAlpha(0.0f);
        }
    }
}

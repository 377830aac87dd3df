/*
 * Runs when the stereo width popup closes: it unlocks the owner's width and drops the popup
 * reference, so the next click builds a new menu.
 */
package h3;

import androidx.appcompat.widget.PopupMenu;

import com.galrera.motiv.advsettings.MicStereoFragment;

public class StereoWidthMenuDismissListener implements PopupMenu.OnDismissListener {

    public final MicStereoFragment owner;

    public StereoWidthMenuDismissListener(MicStereoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        owner.widthLocked = false;
        owner.widthPopup = null;
    }
}

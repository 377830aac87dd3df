/*
 * Runs when the stereo mode popup closes: it unlocks the owner's mode and drops the popup
 * reference, so the next click builds a new menu.
 */
package h3;

import androidx.appcompat.widget.PopupMenu;

import com.galrera.motiv.advsettings.MicStereoFragment;

public class StereoModeMenuDismissListener implements PopupMenu.OnDismissListener {

    public final MicStereoFragment owner;

    public StereoModeMenuDismissListener(MicStereoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        owner.modeLocked = false;
        owner.modePopup = null;
    }
}

/*
 * Opens the stereo mode popup menu anchored to the clicked view and marks the owner's mode as
 * locked while it is open. Item clicks go to MicPatternMenuListener, and
 * StereoModeMenuDismissListener clears the lock and the popup reference when the menu closes.
 */
package h3;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.MicPatternMenuListener;
import com.galrera.motiv.advsettings.MicStereoFragment;

public class StereoModeMenuClickListener implements View.OnClickListener {

    public final MicStereoFragment owner;

    public StereoModeMenuClickListener(MicStereoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        // Without an activity no popup can be built, so the click is ignored and the lock is left
        // unchanged.
        FragmentActivity activity = owner.getActivity();
        if (activity != null) {

            owner.modePopup = new PopupMenu(activity, v);

            owner.modePopup.inflate(R.menu.menu_stereo_mode);
            owner.modePopup.show();

            owner.modeLocked = true;

            // notify client to unlock on dismiss
            owner.modePopup.setOnMenuItemClickListener(new MicPatternMenuListener(owner));
            owner.modePopup.setOnDismissListener(new StereoModeMenuDismissListener(owner));
        }
    }
}

/*
 * Opens the stereo width popup menu anchored to the clicked view and marks the owner's width as
 * locked while it is open. Item clicks go to StereoWidthMenuListener, and
 * StereoWidthMenuDismissListener clears the lock and the popup reference when the menu closes.
 */
package h3;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.galrera.motiv.R;
import com.galrera.motiv.advsettings.MicStereoFragment;
import com.galrera.motiv.advsettings.StereoWidthMenuListener;

public class StereoWidthMenuClickListener implements View.OnClickListener {

    public final MicStereoFragment owner;

    public StereoWidthMenuClickListener(MicStereoFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {

        // Without an activity no popup can be built, so the click is ignored and the lock is left
        // unchanged.
        FragmentActivity activity = owner.getActivity();
        if (activity != null) {

            owner.widthPopup = new PopupMenu(activity, v);

            owner.widthPopup.inflate(R.menu.menu_stereo_width);
            owner.widthPopup.show();

            owner.widthLocked = true;

            // notify client to unlock on dismiss
            owner.widthPopup.setOnMenuItemClickListener(new StereoWidthMenuListener(owner));
            owner.widthPopup.setOnDismissListener(new StereoWidthMenuDismissListener(owner));
        }
    }
}

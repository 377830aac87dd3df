package bridge;

import android.widget.LinearLayout;

import com.galrera.motiv.presets.presetdetails.view.PresetDetailsUiView;

import base.HostActivity;

/**
 * Joins the preset details screen to its view: activity_preset_details holds the
 * PresetDetailsUiView as the first child of the bridge layout.
 */
public class PresetDetailsUiBridge {

    public PresetDetailsUiView view;

    public PresetDetailsUiBridge(HostActivity activity, LinearLayout bridgeLayout) {
        view = (PresetDetailsUiView) bridgeLayout.getChildAt(0);
        view.setActivity(activity);
    }
}

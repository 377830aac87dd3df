package bridge;

import android.widget.LinearLayout;

import com.galrera.motiv.presets.view.PresetUiView;

import base.HostActivity;

/**
 * Joins the preset list screen to its view: activity_presets holds the PresetUiView as the first
 * child of the bridge layout.
 */
public class PresetUiBridge {

    public PresetUiView view;

    public PresetUiBridge(HostActivity activity, LinearLayout bridgeLayout) {
        view = (PresetUiView) bridgeLayout.getChildAt(0);
        view.setActivity(activity);
    }
}

package listeners;

import android.view.View;

import com.galrera.motiv.presets.view.PresetUiView;

/**
 * The back arrow of the preset list's toolbar: it acts as the back key of the screen.
 */
public class NavigationClickListener implements View.OnClickListener {

    public final PresetUiView presetView;

    public NavigationClickListener(PresetUiView presetView) {
        this.presetView = presetView;
    }

    @Override
    public void onClick(View v) {
        presetView.activity.onBackPressed();
    }
}

package listeners;

import android.view.View;

import com.galrera.motiv.presets.view.PresetUiView;

/**
 * Opening the search of the preset list hides the select item; SearchCloseListener shows it again.
 */
public class SearchClickListener implements View.OnClickListener {

    public final PresetUiView presetView;

    public SearchClickListener(PresetUiView presetView) {
        this.presetView = presetView;
    }

    @Override
    public void onClick(View v) {
        presetView.hideSelectItem();
    }
}

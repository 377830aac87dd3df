/*
 * When the SearchView closes, the adapter goes back to the full preset list and the no-result text
 * is set. Returning false leaves SearchView's default close handling in place.
 */
package com.galrera.motiv.presets.view;

import android.view.View;
import android.widget.SearchView;

public class SearchCloseListener implements SearchView.OnCloseListener {

    public final PresetUiView presetView;

    public SearchCloseListener(PresetUiView presetView) {
        this.presetView = presetView;
    }

    @Override
    public boolean onClose() {
        presetView.adapter.setPresets(presetView.presets);
        if (presetView.presets.size() == 0) {
            presetView.noResultText.setVisibility(View.VISIBLE);
        } else {
            presetView.showSelectItem();
            presetView.noResultText.setVisibility(View.GONE);
        }

        return false;
    }
}

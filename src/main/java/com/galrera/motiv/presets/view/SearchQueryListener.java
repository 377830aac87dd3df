/*
 * Filters the preset list as the search text changes, binding either matching rows with their
 * headers or the full list. Submitting returns false, leaving submission to SearchView's default
 * handling.
 */
package com.galrera.motiv.presets.view;

import android.view.View;
import android.widget.SearchView;

import preset.Preset;

import java.util.ArrayList;
import java.util.List;

public class SearchQueryListener implements SearchView.OnQueryTextListener {

    public final PresetUiView presetView;

    public SearchQueryListener(PresetUiView presetView) {
        this.presetView = presetView;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Any non-empty text binds a new filtered list, and empty text restores the full list and
        // hides the no-result text.
        if (newText.length() > 0) {
            presetView.adapter.setPresets(getFilteredList(newText));
            presetView.adapter.updateEmptyView(presetView.adapter.presets);
        } else {
            presetView.noResultText.setVisibility(View.GONE);
            presetView.adapter.setPresets(presetView.presets);
        }
        presetView.animateChanges = false;
        return false;
    }

    // Keeps matching presets together with the microphone header they belong to.
    private List<Preset> getFilteredList(String query) {
        List<Preset> filteredList = new ArrayList<>();
        Preset currentHeader = null;
        for (Preset preset : presetView.presets) {
            String key = preset.sortKey;
            if (preset.header) {
                currentHeader = preset;
                continue;
            }
            // Matching on sortKey ignores case, and presets with a null key are skipped. For the
            // query vo, the list H1, Vocal, H2, Voice, Band becomes H1, Vocal, H2, Voice, and each
            // header is added once, before its first match.
            if (key != null && key.toLowerCase().contains(query.toLowerCase())) {
                if (currentHeader != null && !filteredList.contains(currentHeader)) {
                    filteredList.add(currentHeader);
                }
                filteredList.add(preset);
            }
        }
        return filteredList;
    }
}

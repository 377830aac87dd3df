/*
 * Restores the unfiltered recordings when the search view closes; returning false lets SearchView
 * still run its default close handling.
 */
package app.audio2;

import android.widget.SearchView;

public class SearchCloseListener implements SearchView.OnCloseListener {

    public final RecordingFragment fragment;

    public SearchCloseListener(RecordingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onClose() {
        fragment.resetSearch();
        return false;
    }
}

/*
 * Stores each change of search text on the owner and refilters with it; submitting adds nothing.
 */
package app.audio2;

import android.widget.SearchView;

public class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final RecordingFragment owner;

    public SearchQueryListener(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        owner.searchQuery = newText;
        owner.filterRecordings(newText);
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}

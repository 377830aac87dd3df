/*
 * Opens search in the owning fragment: marks it active, leaves select mode on the host when the
 * panel is hidden, shows the search menu, hides the panel 100 ms later through the fragment's
 * handler and filters with an empty query.
 */
package app.audio2;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.main.MainTabsFragment;

public class SearchClickListener implements View.OnClickListener {
    public final RecordingFragment owner;

    public SearchClickListener(RecordingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.searchActive = true;
        // The flag is OR-ed into the existing options, keeping the keyboard from opening a
        // full-screen editor.
        owner.searchView.setImeOptions(owner.searchView.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if (owner.panelHidden && owner.host != null) {
            MainTabsFragment host = (MainTabsFragment) owner.host;
            host.setRecordingStopped(true);
            host.exitSelectMode();
            host.updateSelectMenuTitle();
        }
        owner.setSearchMenuVisible(true);
        owner.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                owner.setPanelVisible(false);
            }
        }, 100);
        owner.filterRecordings("");
    }
}

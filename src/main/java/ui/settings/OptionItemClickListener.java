/*
 * Handles a tap on one firmware package row: it closes the package sheet, then opens the update
 * dialog for that row's full path.
 */
package ui.settings;

import android.view.View;

public class OptionItemClickListener implements View.OnClickListener {
    public final OptionListAdapter owner;
    public final int position;

    public OptionItemClickListener(OptionListAdapter adapter, int position) {
        owner = adapter;
        this.position = position;
    }

    @Override public void onClick(View v) {
        OptionListAdapter.OptionListener listener = owner.listener;
        // With no listener set, taps are ignored.
        if(listener != null) {
            String path = owner.items.get(position);
            // The adapter's listener must be a SettingsFragment.FileSelectListener, otherwise this
            // cast throws ClassCastException.
            SettingsFragment fragment = ((SettingsFragment.FileSelectListener) listener).owner;
            // The sheet is closed before the picked package is offered for the update.
            SettingsFragment.dismissFwPackageDialog(fragment);
            fragment.showFwUpdateDialog(path);
        }
    }
}
